package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base class
 * (com.google.firebase.messaging.FirebaseMessagingService, firebase-messaging, which needs Google's
 * servers and the Play services app). A plain Service: whatever plays the push service creates the
 * app's subclass and calls onMessageReceived with a RemoteMessage.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each message received; does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * This stub returns null, whereas Firebase's messaging service hands back its own binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
