/*
 * Tests asking other users to be the guarantor of a public task from the guarantor list in the
 * publish dialog. Ann asks Bob with a message; the server records the request and takes one of her
 * cards. With her cards set to zero, the next request is refused and the out-of-cards dialog leads
 * to the market. The row helper searches the guarantor list inside PublicTaskDialog. The ask
 * helper ticks a row's box and confirms the message dialog. emptyTasks finds the out-of-cards
 * fragment.
 */
package com.solderex.ui.tasks.publish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.entities.Task;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.tasks.EditTaskActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.ServerState;

public class GuarantorAdapterTest extends AppTest {
    @Test
    public void asksAGuarantorWithAMessageAndOffersTheMarketWhenOutOfCards() throws Exception {
        ServerState s = server.state();
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        long bob = s.userByToken(s.addUser("Bob", "bob@example.com", "secret1")).id;
        s.addUser("Carl", "carl@example.com", "secret1");
        Task task = publicTask(ann, "Run");
        EditTaskActivity activity = openGuarantorList(task);
        // Waiting for Carl's row ensures the list has loaded before any request is made.
        waitFor(() -> row(activity, "Carl") != null);

        ask(row(activity, "Bob"), "Please watch me");
        waitFor(() -> activity.getString(R.string.msg_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        ServerState.Request request = s.requests.values().iterator().next();
        assertEquals(bob, request.guarantorId);
        assertEquals("Please watch me", request.message);
        // One card is spent per request, so Ann has START_CARDS - 1 left.
        assertEquals(ServerState.START_CARDS - 1, s.user(ann).cards);
        // The row is bound again, with its box disabled.
        waitFor(() -> !row(activity, "Bob").findViewById(R.id.check).isEnabled());

        // Without cards the server refuses and the out-of-cards dialog leads to the market.
        synchronized (s) {
            s.user(ann).cards = 0;
        }
        ask(row(activity, "Carl"), "Me too");
        waitFor(() -> emptyTasks(activity) != null && emptyTasks(activity).getDialog() != null);
        Dialog empty = emptyTasks(activity).getDialog();
        assertEquals(activity.getString(R.string.no_tasks), texts(empty.findViewById(R.id.dialog_title)).trim());
        empty.findViewById(R.id.btn_upgrade).performClick();
        // The market is started from the application, so the started activity is read from the
        // app's shadow rather than the activity's.
        assertEquals(MarketActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // There is still one request, because the refused one added none.
        assertEquals(1, s.requests.size());
    }

    private void ask(View row, String message) {
        ((CheckBox) row.findViewById(R.id.check)).setChecked(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message_input)).setText(message);
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static EmptyTasksFragment emptyTasks(EditTaskActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmptyTasksFragment) {
                return (EmptyTasksFragment) f;
            }
        }
        return null;
    }

    private static View row(EditTaskActivity activity, String name) {
        ViewGroup list = (ViewGroup) ((PublicTaskDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(PublicTaskDialog.class.getName())).getView().findViewById(R.id.guarantorList);
        // The list can be null before the dialog's view contains it; the loop then does not run
        // and the helper returns null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
