/*
 * Builds users, public tasks, requests and a whip in the test server's state. It then feeds pushes
 * to the Firebase messaging service one kind at a time and taps the system notification each one
 * posts. Each tap must show the matching dialog in MainActivity, and the dialog's buttons must act
 * on the server. The helpers share state: open creates MainActivity on the first tap and routes
 * later taps to it with newIntent, and shownId holds the last posted notification's id.
 */
package com.solderex.guarantor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.rest.firebase.SolderexFirebaseMessagingService;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.tasks.MainActivity;
import com.solderex.ui.tasks.publish.EmptyTasksFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ServerState;

public class OpenNotificationTest extends AppTest {
    private SolderexFirebaseMessagingService service;
    private ShadowNotificationManager notifications;
    private ActivityController<MainActivity> main;
    /**
     * Id read from the latest push_received broadcast; used to find the notification to tap and to
     * check it is gone after OK.
     */
    private int shownId;

    @Test
    public void eachKindOpensItsDialogWhichActsOnIt() throws Exception {
        final ServerState s = server.state();
        // Ann comes from signIn, while Bob is only added to the server state.
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        long bob = s.userByToken(s.addUser("Bob", "bob@example.com", "secret1")).id;
        long annTask = publicTask(ann, "Run daily").id;
        // Ann asks Bob to guarantee her task, Bob accepts and whips it, so a WhipNotification
        // event exists for payload to find.
        s.request(ann, json("{taskId:" + annTask + ",guarantorId:" + bob + "}"), false);
        s.accept(bob, lastRequest().id);
        s.whip(bob, s.guarantorships.values().iterator().next().id, json("{cardId:1}"));
        // Bob's request to Ann is the one the first request dialog below accepts.
        s.request(bob, json("{taskId:" + publicTask(bob, "Read a book").id + ",guarantorId:" + ann + "}"), false);
        final ServerState.Request first = lastRequest();
        service = Robolectric.buildService(SolderexFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The task reminder is built by hand rather than from a server event, and closing it with
        // OK must also remove the system notification.
        DialogFragment task = open(TaskNotificationFragment.class, Map.of("type", "TaskNotification", "taskId", "5",
                "taskName", "Water plants", "projectName", "Home", "taskNotificationDate", "2030-01-02", "taskNotificationTime", "10:00:00"));
        assertTrue(text(task).contains("Home\nWater plants\n"));
        close(task, R.id.button_ok);
        assertNull(notifications.getNotification(shownId));

        DialogFragment whip = open(GuarantorWhipFragment.class, payload("WhipNotification"));
        assertTrue(text(whip).contains("Run daily\nTime to get it done!\n"));
        ((EditText) whip.getDialog().findViewById(R.id.messageInput)).setText("Thanks!");
        close(whip, R.id.sendButton);
        // The closed dialog no longer watches the keyboard.
        assertEquals(0, layoutListeners(main.get()));
        // Sending thanks opens a level-up dialog showing +2 xp, and the server records a thanks
        // event carrying the typed message.
        assertTrue(text(shown(LevelUpFragment.class)).contains("+2 xp"));
        assertEquals("Thanks!", payload("ThanksForWhipNotification").get("thanksMessage"));

        DialogFragment request = open(GuarantorshipRequestFragment.class, payload("GuarantorRequestCreateNotification"));
        assertTrue(text(request).contains("Bob\nRead a book\n"));
        close(request, R.id.action_accept);
        // The accept reaches the server asynchronously, so the test polls the request's status.
        waitFor(() -> first.status.equals("accepted"));

        long swim = publicTask(bob, "Swim").id;
        s.request(bob, json("{taskId:" + swim + ",guarantorId:" + ann + "}"), false);
        // Bob closes this request on the server after the push. Declining it then shows the
        // failed-state text instead of closing the dialog.
        final DialogFragment late = open(GuarantorshipRequestFragment.class, payload("GuarantorRequestCreateNotification"));
        s.close(bob, lastRequest().id, true);
        late.getDialog().findViewById(R.id.action_decline).performClick();
        waitFor(() -> text(late).contains(app.getString(R.string.failed_task_state)));
        late.dismiss();
        // A fresh request for the same task is then declined normally.
        s.request(bob, json("{taskId:" + swim + ",guarantorId:" + ann + "}"), false);
        final ServerState.Request second = lastRequest();
        close(open(GuarantorshipRequestFragment.class, payload("GuarantorRequestCreateNotification")), R.id.action_decline);
        waitFor(() -> second.status.equals("declined"));

        // A reminder built from the NewGuarantorNotification event's parameters with its type
        // switched to WhipRemindNotification.
        Map<String, String> remind = new HashMap<>(payload("NewGuarantorNotification"));
        remind.put("type", "WhipRemindNotification");
        final ViewPager pager = main.get().findViewById(R.id.main_pager);
        // Starting on page 0 shows that accepting the not-done reminder moves the main pager to
        // page 1.
        pager.setCurrentItem(0);
        DialogFragment notDone = open(GuarantorshipRequestFragment.class, remind);
        assertTrue(text(notDone).contains(app.getString(R.string.notification_not_done)));
        close(notDone, R.id.action_accept);
        assertEquals(1, pager.getCurrentItem());

        // Completing Ann's task yields the achievement and guarantorship-completed events read
        // below.
        s.complete(ann, annTask);
        assertTrue(text(open(AchievementNotificationFragment.class, payload("NewAchievement"))).contains("Complete your first task"));
        assertTrue(text(open(TitleNotificationFragment.class, Map.of("type", "NewTitle", "currentTitle", "Apprentice", "currentTitleId", "2"))).contains("Apprentice"));
        DialogFragment done = open(RequestNotificationFragment.class, payload("CompleteGuarantorshipForGuarantorNotification"));
        assertTrue(text(done).contains(app.getString(R.string.title_notification_guarantorship_has_completed) + "\nAnn\nRun daily\n"));

        DialogFragment noCards = open(EmptyTasksFragment.class, Map.of("type", "BalanceChangedNotification"));
        assertTrue(text(noCards).contains(app.getString(R.string.guarantor_to_replenish)));
        close(noCards, R.id.btn_upgrade);
        // The upgrade button leads to the market as the next started activity.
        assertEquals(MarketActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Receives the push, then taps its system notification; returns the dialog it opens. */
    private DialogFragment open(Class<? extends DialogFragment> kind, Map<String, String> data) throws Exception {
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The count taken before receiving lets the wait tell the new broadcast apart from earlier
        // ones.
        final int before = broadcasts.size();
        service.onMessageReceived(new RemoteMessage(data));
        // The last broadcast must be push_received, and its extra holds the id the notification
        // was posted under.
        waitFor(() -> broadcasts.size() > before && broadcasts.get(broadcasts.size() - 1).getAction().equals("com.solderex.push_received"));
        shownId = broadcasts.get(broadcasts.size() - 1).getIntExtra("param_notification_id", 0);
        // The saved intent is what tapping the notification would send.
        Intent tap = shadowOf(notifications.getNotification(shownId).contentIntent).getSavedIntent();
        // The first tap launches MainActivity, and later taps reach the same activity through
        // newIntent.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        } else {
            main.newIntent(tap);
        }
        return shown(kind);
    }

    /**
     * Polls the fragment manager until a dialog of this class is attached and showing. If several
     * match, the last one listed wins.
     */
    private DialogFragment shown(final Class<? extends DialogFragment> kind) throws Exception {
        final DialogFragment[] found = new DialogFragment[1];
        waitFor(() -> {
            for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
                if (kind.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    found[0] = (DialogFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses the button and waits until the dialog has closed. */
    private void close(final DialogFragment dialog, int id) throws Exception {
        dialog.getDialog().findViewById(id).performClick();
        // The dialog counts as closed once getDialog returns null.
        waitFor(() -> dialog.getDialog() == null);
    }

    private static String text(DialogFragment dialog) {
        return texts(dialog.getDialog().getWindow().getDecorView());
    }

    /** The push for the server's latest event of this type: its parameters, type and message. */
    private Map<String, String> payload(String type) {
        // reduce((a, b) -> b) keeps the last match in the map's iteration order, and get throws if
        // no event of this type exists.
        ServerState.Event event = server.state().events.values().stream().filter(e -> e.eventType.equals(type)).reduce((a, b) -> b).get();
        Map<String, String> data = new HashMap<>(event.parameters);
        data.put("type", type);
        data.put("message", event.message);
        return data;
    }


    /**
     * The last request in the map's iteration order, taken by the test as the one just created.
     */
    private ServerState.Request lastRequest() {
        return server.state().requests.values().stream().reduce((a, b) -> b).get();
    }

    private static JsonObject json(String text) {
        return new Gson().fromJson(text, JsonObject.class);
    }
}
