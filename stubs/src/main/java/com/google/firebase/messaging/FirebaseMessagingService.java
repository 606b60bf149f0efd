/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * which the build cannot fetch. No push service delivers anything: a test (or whoever starts the
 * service) calls onMessageReceived with a RemoteMessage built from a data map.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each data message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when the registration token changes.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
