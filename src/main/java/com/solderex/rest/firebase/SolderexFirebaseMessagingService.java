/*
 * Receives push messages and turns each data payload into a posted system notification.
 * onMessageReceived parses the payload with BaseNotification.from. An unparsed ExperienceChange
 * payload becomes a broadcast instead, and any other unparsed payload is logged and dropped.
 * showNotificationFor first drops task reminders already recorded as handled. When the
 * notification has a photo id it downloads the sender's avatar asynchronously and posts from the
 * callback; otherwise it posts at once. showNotification stores the payload, posts the
 * notification and broadcasts a shared random id, and a token refresh re-runs device registration.
 */
package com.solderex.rest.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.NotificationData;
import com.solderex.entities.helpers.HandledTask;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.BaseNotification;
import com.solderex.rest.firebase.notification.TaskNotification;
import com.solderex.rest.guarantor.ProgressResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.sync.DeviceRegisterTask;
import com.solderex.ui.tasks.MainActivity;
import com.solderex.util.DateHelper;
import com.solderex.util.FileUtils;
import com.solderex.util.Logger;
import com.solderex.util.StringUtils;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * Сервис работы с Notification функционалом
 */
public class SolderexFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * BaseNotification.from returns null for a missing or unknown type, and ExperienceChange is
     * not among its cases, so that type is checked only here.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        final Map<String, String> dataMap = remoteMessage.getData();
        final BaseNotification notification = BaseNotification.from(this, dataMap);
        if (notification == null) {
            if ("ExperienceChange".equals(dataMap.get("type"))) {
                experienceChanged(dataMap);
                return;
            }

            Logger.log("Notification data is null!");
            return;
        }

        showNotificationFor(notification, dataMap, this);
    }

    /**
     * Only broadcasts the parsed progress under action com.solderex.experience_changed with extra
     * param_entity; no system notification is posted for it.
     */
    private void experienceChanged(Map<String, String> dataMap) {
        ProgressResponse progressResponse = ProgressResponse.from(dataMap);

        Intent intent = new Intent();
        intent.setAction("com.solderex.experience_changed");
        intent.putExtra("param_entity", progressResponse);
        sendBroadcast(intent);
    }

    /**
     * Static and given a Context, so it can run outside this service. The duplicate check and
     * record happen synchronously, but posting may happen later from the avatar download callback.
     */
    public static void showNotificationFor(final BaseNotification notification, final Map<String, String> dataMap, final Context context) {
        if (notification instanceof TaskNotification) { // show notification for new task
            final TaskNotification taskNotification = (TaskNotification) notification;

            // A reminder is identified by task id plus reminder date and time. The same reminder
            // delivered twice returns here before any download or post, and close-old-task pushes
            // are also TaskNotification objects, so they share this check.
            boolean handled = DatabaseManager.getHelper().isTaskHandled(taskNotification.taskId, taskNotification.taskRemindDate, taskNotification.taskRemindTime);
            if (handled) {
                return; // protection from duplication
            }

            // The reminder is recorded before the avatar download starts, so a repeat arriving
            // while the first one is still downloading is already dropped.
            final HandledTask handledTask = new HandledTask();
            handledTask.id = DatabaseManager.getHelper().generateId();
            handledTask.taskId = taskNotification.taskId;
            handledTask.notificationDate = taskNotification.taskRemindDate;
            handledTask.notificationTime = taskNotification.taskRemindTime;

            DatabaseManager.getHelper().save(handledTask, HandledTask.class);
        }

        // -1 is the field's default and means no avatar; subclasses that set photoId from a parsed
        // id trigger a download.
        if (notification.photoId != -1) {
            APIHelper.create(context).userPhoto(notification.photoId).enqueue(new SuccessfulCallback<ResponseBody>() {
                @Override
                protected void onSuccess(ResponseBody body) {
                    try {
                        // For example, photoId 42 is cached as ava_42.png in the app cache
                        // directory, then decoded from there.
                        File output = new File(context.getCacheDir(), "ava_" + notification.photoId + ".png");
                        FileUtils.saveToFile(output.getAbsolutePath(), body.byteStream());

                        // decodeFile returns null for bytes it cannot decode, and the notification
                        // is then posted with a null avatar, the same as the no-photo path.
                        final Bitmap avatar = BitmapFactory.decodeFile(output.getAbsolutePath());
                        showNotification(notification, dataMap, avatar, context);
                    } catch (IOException e) {
                        Logger.logException(e);
                        // Falls back through onFailed, so a failed save still posts the
                        // notification, only without an avatar.
                        onFailed(-1);
                    }
                }

                @Override
                protected void onFailed(int code) {
                    showNotification(notification, dataMap, null, context);
                }
            });
        } else {
            showNotification(notification, dataMap, null, context);
        }
    }

    private static void showNotification(final BaseNotification notification, Map<String, String> dataMap, final Bitmap avatar, final Context context) {
        // One random id serves as the database key, the pending-intent request code, the system
        // notification id and the extra in both intents. This ties a tap and the broadcast to the
        // saved record, and distinct ids keep FLAG_CANCEL_CURRENT from cancelling another
        // notification's intent.
        final int notificationId = new Random(System.currentTimeMillis()).nextInt();
        NotificationData data = new NotificationData();
        data.id = (long) notificationId;
        // The whole raw payload is stored as JSON, not the parsed notification object.
        data.dataAsJson = new Gson().toJson(dataMap);
        data.date = DateHelper.formatDateTimeIso(Calendar.getInstance().getTime());
        DatabaseManager.getHelper().save(data, NotificationData.class);

        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("param_notification_id", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final String title = notification.title;
        final String text = notification.getMessage();
        final String contentInfo = notification.userName;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "solderex_notifications")
                .setContentTitle(title)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification) // icon on panel
                .setColor(context.getResources().getColor(R.color.cyan)) // circle under the icon
                .setLargeIcon(FileUtils.prepareAvatar(avatar)) // photo
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // A blank body leaves out the content text and the expanding big-text style. NewTitle and
        // NoWhipCard notifications always take this path because their getMessage returns null.
        if (StringUtils.isNotBlank(text)) {
            builder.setContentText(text);

            final NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(text);
            builder.setStyle(bigText);
        }

        if (StringUtils.isNotBlank(contentInfo)) {
            builder.setContentInfo(contentInfo);
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 a notification needs an existing channel, so the channel is created
        // once, before the first notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("solderex_notifications") == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "solderex_notifications",
                    "App notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.notify(notificationId, builder.build());

        // Receivers get the same id that keyed the saved record and the posted notification.
        final Intent broadcastIntent = new Intent("com.solderex.push_received");
        broadcastIntent.putExtra("param_notification_id", notificationId);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * The token argument is not used; registration runs with only the context.
     */
    @Override
    public void onNewToken(String token) {
        Logger.log("! onNewToken");
        updateToken(this);
    }

    public static void updateToken(Context context) {
        new DeviceRegisterTask(context).execute();
    }

}
