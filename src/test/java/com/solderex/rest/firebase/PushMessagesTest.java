/*
 * Feeds data maps straight into the Firebase messaging service and checks the notifications it
 * posts, the NotificationData rows it stores, and the experience line on the main screen. A second
 * test checks that onNewToken ends with the current Firebase token both in the device record kept
 * in preferences and in the stub server's device for the signed-in user. Results that come from
 * background work are polled with waitFor rather than asserted at once.
 */
package com.solderex.rest.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Device;
import com.solderex.entities.NotificationData;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import stubserver.ServerState;

public class PushMessagesTest extends AppTest {
    @Test
    public void pushesBecomeStoredNotificationsAndExperienceReachesTheTaskList() throws Exception {
        signIn("Ann", "ann@example.com");
        // Bob exists only on the stub server; his id is sent as the guarantor of the whip.
        long bob = server.state().userByToken(server.state().addUser("Bob", "bob@example.com", "secret1")).id;
        SolderexFirebaseMessagingService service = Robolectric.buildService(SolderexFirebaseMessagingService.class).create().get();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // experienceReceived 5 turns into the "+5xp " title prefix, taskName into the text and
        // guarantorName into the info text.
        Map<String, String> whip = Map.of("type", "WhipNotification", "message", "Move!", "taskId", "7",
                "taskName", "Run", "guarantorId", String.valueOf(bob), "guarantorName", "Bob", "experienceReceived", "5");
        service.onMessageReceived(new RemoteMessage(whip));
        waitFor(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("+5xp " + app.getString(R.string.title_notification_whip), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Run", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertNotNull(shown.getLargeIcon());
        // The content intent carries the id of the stored NotificationData row, which is how the
        // row for this notification is found.
        int id = shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("param_notification_id", 0);
        NotificationData stored = DatabaseManager.getHelper().findById(NotificationData.class, (long) id);
        // All values in the map are strings, so the stored JSON parsed back by Gson compares equal
        // to the original map.
        assertEquals(whip, new Gson().fromJson(stored.dataAsJson, Map.class));

        Map<String, String> reminder = Map.of("type", "TaskNotification", "taskId", "7", "taskName", "Run",
                "taskNotificationDate", "2030-01-02", "taskNotificationTime", "10:00:00");
        service.onMessageReceived(new RemoteMessage(reminder));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "SomethingNew")));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "BalanceChangedNotification")));
        // Four pushes so far, but the "SomethingNew" type yields no notification, so the count is
        // 3: the whip, the task reminder and the balance change.
        assertEquals(3, notifications.size());
        // The balance-change notification is picked out by its title together with having no large
        // icon, unlike the whip.
        Notification noCards = notifications.getAllNotifications().stream().filter(n -> n.getLargeIcon() == null
                && app.getString(R.string.title_notification_no_whip_card).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertNull(noCards.extras.getString(Notification.EXTRA_TEXT));
        // One NotificationData row per posted notification; the unknown type stored none.
        assertEquals(3, DatabaseManager.getHelper().getDao(NotificationData.class).countOf());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView experience = activity.findViewById(R.id.experience_text);
        // Waiting for the starting "0 / " first ensures the later text can only come from the
        // push.
        waitFor(() -> experience.getText().toString().startsWith("0 / "));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "ExperienceChange", "experience", "120",
                "nextTitleExperience", "200", "currentTitle", "Hero", "energy", "4", "totalEnergy", "10")));
        // Shown as experience, " / ", nextTitleExperience, a space, then currentTitle.
        waitFor(() -> experience.getText().toString().equals("120 / 200 Hero"));
    }

    @Test
    public void aNewTokenRegistersTheDeviceAgain() throws Exception {
        String token = signIn("Ann", "ann@example.com");
        Device old = new Device(app);
        old.fcmToken = "old-token";
        // A stored device with a different token, so the new token is a real change.
        Prefs.save(app, app.getString(R.string.pref_device), new Gson().toJson(old));
        final ServerState.User ann = server.state().userByToken(token);

        Robolectric.buildService(SolderexFirebaseMessagingService.class).create().get().onNewToken("new-token");
        // The expected value is the token FirebaseInstanceId reports, not the string passed to
        // onNewToken.
        final String current = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> current.equals(new Gson().fromJson(Prefs.get(app, app.getString(R.string.pref_device), ""), Device.class).fcmToken));
        // The server's copy of Ann's device must carry the same token as the local preference.
        assertEquals(current, ann.device.get("fcmToken").getAsString());
    }
}
