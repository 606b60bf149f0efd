/*
 * Tests the public tasks page from the side of a user viewing other people's tasks. It covers
 * opening an executor's profile, withdrawing an offer already sent, and offering with a message to
 * be a guarantor. It also covers the case where already guaranteeing two tasks leads to the
 * premium screen instead. The server state is seeded with two other users' public tasks and one
 * offer from Ann, and the activity is moved to page 0 of the main pager. The helpers find rows
 * only in PublicTasksFragment's list, find dialog fragments by their class-name tag, and fill in
 * the offer dialog.
 */
package com.solderex.ui.tasks.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.market.PremiumFeaturesFragment;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.ui.tasks.MainActivity;
import com.solderex.ui.tasks.RequestTasksFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.ServerState;

public class PublicTaskOthersTest extends AppTest {
    @Test
    public void offersToBeGuarantorCancelsASentOfferAndOpensTheExecutorsProfile() throws Exception {
        ServerState s = server.state();
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        long bobTask = publicTask(s, s.userByToken(s.addUser("Bob", "bob@example.com", "secret1")).id, "Bob runs");
        long carlTask = publicTask(s, s.userByToken(s.addUser("Carl", "carl@example.com", "secret1")).id, "Carl swims");
        JsonObject offer = new JsonObject();
        offer.addProperty("taskId", carlTask);
        // An offer already exists for Carl's task, so its row shows the request-sent status.
        s.request(ann, offer, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(0);
        waitFor(() -> row(activity, "Bob runs") != null && row(activity, "Carl swims") != null);
        assertTrue(texts(row(activity, "Carl swims")).contains(activity.getString(R.string.status_task_request_sent)));
        row(activity, "Bob runs").findViewById(R.id.executor_photo).performClick();
        waitFor(() -> dialog(activity, ProfileFragment.class) != null
                && texts(dialog(activity, ProfileFragment.class).getView()).contains("Bob"));
        dialog(activity, ProfileFragment.class).dismiss();

        // The sent offer opens in its own dialog, where it is withdrawn.
        row(activity, "Carl swims").performClick();
        waitFor(() -> dialog(activity, RequestTasksFragment.class) != null && texts(dialog(activity, RequestTasksFragment.class).getView()).contains("Carl swims"));
        dialog(activity, RequestTasksFragment.class).getView().findViewById(R.id.btnCancel).performClick();
        waitFor(() -> row(activity, "Carl swims") == null);
        // The server now records the withdrawn offer as canceled, and its row has left the list.
        assertEquals("canceled", s.requests.values().iterator().next().status);

        // Busy as the guarantor of two tasks already: the offer leads to the premium screen.
        busyAsGuarantor(ann);
        offer(row(activity, "Bob runs"), "I will watch you");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PremiumFeaturesFragment.class.getName()) != null);
        assertTrue(texts(activity.findViewById(R.id.frame)).contains(activity.getString(R.string.features_request_task)));
        // Back closes the premium screen so Bob's row can be used again.
        activity.onBackPressed();

        synchronized (s) {
            // With no guarantorships left, the same offer goes through and Bob's row leaves the
            // list.
            s.guarantorships.clear();
        }
        offer(row(activity, "Bob runs"), "I will watch you");
        waitFor(() -> row(activity, "Bob runs") == null);
        // The request is found by task id because the canceled request for Carl's task is still
        // stored.
        ServerState.Request request = s.requests.values().stream().filter(r -> r.taskId == bobTask).findFirst().get();
        assertEquals(ann, request.initiatorId);
        assertEquals("I will watch you", request.message);
    }

    private static long publicTask(ServerState s, long owner, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // createTask returns a map whose taskId entry is cast to Long here.
        long id = (Long) ((Map<?, ?>) s.createTask(owner, body)).get("taskId");
        s.setPublic(owner, id, new JsonObject());
        return id;
    }

    private static void offer(View row, String message) {
        row.findViewById(R.id.button_join).performClick();
        // The latest dialog is taken to be the one the join button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message_input)).setText(message);
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static DialogFragment dialog(MainActivity activity, Class<?> type) {
        // Looks a dialog fragment up by the tag of its class name; gives null when none is shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /**
     * Searches only the children the list currently holds, in PublicTasksFragment pages that have
     * a view, and returns the first row whose text contains the given text, or null.
     */
    private static View row(MainActivity activity, String text) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof PublicTasksFragment && page.getView() != null) {
                ViewGroup list = page.getView().findViewById(R.id.recycler_view);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (texts(list.getChildAt(i)).contains(text)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }
}
