/*
 * Opens ProfileFragment from avatars in the guarantor list of Ann's public task. Bob's profile
 * shows his name, nick, description and a premium avatar border. His events screen, opened from
 * the profile, lists only events between Ann and Bob and marks only those read. Carl's account is
 * then deleted on the stub server while his row stays on screen. Opening his profile afterwards
 * shows the unknown-error text.
 */
package com.solderex.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.entities.Task;
import com.solderex.ui.tasks.EditTaskActivity;
import com.solderex.ui.tasks.publish.PublicTaskDialog;

import org.junit.Test;
import org.robolectric.Robolectric;


import de.hdodenhof.circleimageview.CircleImageView;
import stubserver.ServerState;

public class ProfileFragmentTest extends AppTest {
    @Test
    public void showsAnotherUsersProfileFromTheirAvatar() throws Exception {
        ServerState s = server.state();
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        ServerState.User bob = s.userByToken(s.addUser("Bob", "bob@example.com", "secret1"));
        bob.nick = "bobby";
        bob.description = "Runs every day";
        // A far-future premium date makes Bob count as premium.
        bob.datePremium = "2100-01-01 00:00:00";
        long carl = s.userByToken(s.addUser("Carl", "carl@example.com", "secret1")).id;
        Task task = publicTask(ann, "Run");
        EditTaskActivity activity = openGuarantorList(task);
        // Carl's row showing means the guarantor list has loaded.
        waitFor(() -> avatar(activity, "Carl") != null);

        avatar(activity, "Bob").performClick();
        waitFor(() -> profile(activity) != null && texts(profile(activity).getView()).contains("Runs every day"));
        View view = profile(activity).getView();
        assertTrue(texts(view).contains("Bob\nbobby\n"));
        // A premium user's avatar gets the premium border color.
        assertEquals(ContextCompat.getColor(activity, R.color.avatarPremium),
                ((CircleImageView) view.findViewById(R.id.profile_avatar_image)).getBorderColor());

        // Bob's events: only those between Bob and me, and "mark all read" reads just those.
        addEvent(ann, bob.id, "WhipNotification", "Get going", "taskName", "Run");
        // An event with Carl, which Bob's events screen must leave out.
        addEvent(ann, carl, "WhipNotification", "From Carl", "taskName", "Run");
        view.findViewById(R.id.profile_events_button).performClick();
        // Robolectric does not launch started activities, so the test builds the events screen
        // from the recorded intent.
        PersonEventsActivity events = Robolectric.buildActivity(PersonEventsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View list = events.findViewById(R.id.recycler_view);
        waitFor(() -> texts(list).contains("Get going"));
        assertFalse(texts(list).contains("From Carl"));
        shadowOf(events).clickMenuItem(R.id.action_clear);
        waitFor(() -> texts(events.getWindow().getDecorView()).contains(events.getString(R.string.msg_notes_cleared)));
        // Each of Ann's events is read exactly when its person is Bob.
        assertTrue(s.eventsOf(ann).stream().allMatch(e -> e.isRead == (e.eventPersonId == bob.id)));
        profile(activity).dismiss();

        // An account gone since the list was loaded: the profile says the load failed.
        synchronized (s) {
            s.users.remove(carl);
        }
        // Waits for the dismissed profile to be gone, so the next lookup cannot find the old one.
        waitFor(() -> profile(activity) == null);
        avatar(activity, "Carl").performClick();
        waitFor(() -> profile(activity) != null && texts(profile(activity).getView())
                .contains(activity.getString(R.string.errorUnknown)));
    }

    /**
     * ProfileFragment is looked up by its class name used as the tag; this is null while none is
     * shown.
     */
    private static DialogFragment profile(EditTaskActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
    }

    /**
     * Scans the rows of PublicTaskDialog's guarantor list for one whose texts contain the name,
     * and returns that row's photo view. It returns null when the list is absent or no row
     * matches.
     */
    private static View avatar(EditTaskActivity activity, String name) {
        ViewGroup list = ((PublicTaskDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(PublicTaskDialog.class.getName())).getView().findViewById(R.id.guarantorList);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i).findViewById(R.id.photo);
            }
        }
        return null;
    }
}
