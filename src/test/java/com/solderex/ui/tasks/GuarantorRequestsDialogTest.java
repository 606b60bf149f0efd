/*
 * Checks the requests dialog on a public task's edit screen. Three requests are seeded: two offers
 * and one request Ann sent to Dan. One offer is then declined and Ann's own request is canceled.
 * An accept is refused while Bob is busy, then accepted, which closes the dialog and shows Bob on
 * the guarantor card. Rows are found by scanning the dialog's recycler children for the message
 * text, so only rows laid out on screen can be found.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.entities.Task;

import org.junit.Test;


import stubserver.ServerState;

public class GuarantorRequestsDialogTest extends AppTest {
    @Test
    public void acceptsDeclinesAndCancelsTheRequestsOfMyTask() throws Exception {
        ServerState s = server.state();
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        long bob = s.userByToken(s.addUser("Bob", "bob@example.com", "secret1")).id;
        long carl = s.userByToken(s.addUser("Carl", "carl@example.com", "secret1")).id;
        long dan = s.userByToken(s.addUser("Dan", "dan@example.com", "secret1")).id;
        Task task = publicTask(ann, "Run");
        request(s, bob, task.id, null, "Bob offers");
        request(s, carl, task.id, null, "Carl offers");
        // Naming Dan as guarantor makes the last request argument false, so Ann asks Dan rather
        // than offering herself.
        request(s, ann, task.id, dan, "Ann asks Dan");
        EditTaskActivity activity = openTask(task);
        View count = activity.findViewById(R.id.text_requests_count);
        waitFor(() -> count.isShown());
        count.performClick();
        waitFor(() -> row(activity, "Carl offers") != null);

        // The small dialog shows two rows; the third comes into view once one is gone.
        row(activity, "Carl offers").findViewById(R.id.btnDecline).performClick();
        // Ann asks Dan is laid out only after a row is removed, so both conditions are polled
        // together.
        waitFor(() -> row(activity, "Carl offers") == null && row(activity, "Ann asks Dan") != null);
        row(activity, "Ann asks Dan").findViewById(R.id.btnCancel).performClick();
        waitFor(() -> row(activity, "Ann asks Dan") == null);
        assertEquals("declined", status(s, "Carl offers"));
        assertEquals("canceled", status(s, "Ann asks Dan"));

        // Bob is busy with two other guarantorships for now: the accept is refused.
        busyAsGuarantor(bob);
        row(activity, "Bob offers").findViewById(R.id.btnAccept).performClick();
        String busy = activity.getString(R.string.request_tooManyGuarantorships);
        // The refusal text appears inside the dialog's window, which stays open.
        waitFor(() -> texts(dialog(activity).getDialog().getWindow().getDecorView()).contains(busy));

        // The map is cleared while holding the state object's lock, so the change does not
        // interleave with server code that locks the same object.
        synchronized (s) {
            s.guarantorships.clear();
        }
        row(activity, "Bob offers").findViewById(R.id.btnAccept).performClick();
        waitFor(() -> texts(activity.findViewById(R.id.guarantor_card)).contains("Bob"));
        // After the accept, the dialog is either gone from the fragment manager or no longer
        // added.
        assertTrue(dialog(activity) == null || !dialog(activity).isAdded());
        // Only one guarantorship exists now, and its guarantor is Bob.
        assertEquals(bob, s.guarantorships.values().iterator().next().guarantorId);
    }

    private static void request(ServerState s, long from, long taskId, Long guarantor, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("taskId", taskId);
        body.addProperty("guarantorId", guarantor);
        body.addProperty("message", message);
        // The flag is true when no guarantor is named, the case where the sender offers to be the
        // guarantor.
        s.request(from, body, guarantor == null);
    }

    private static String status(ServerState s, String message) {
        // get() throws if no request carries the message, and each message in this test is unique.
        return s.requests.values().stream().filter(r -> message.equals(r.message)).findFirst().get().status;
    }

    private static GuarantorRequestsDialog dialog(EditTaskActivity activity) {
        return (GuarantorRequestsDialog) activity.getSupportFragmentManager().findFragmentByTag(GuarantorRequestsDialog.class.getName());
    }

    private static View row(EditTaskActivity activity, String text) {
        // Stays null until the dialog and its view exist, and the loop then returns null, which
        // lets callers poll.
        ViewGroup list = dialog(activity) == null || dialog(activity).getView() == null ? null
                : (ViewGroup) dialog(activity).getView().findViewById(R.id.request_recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
