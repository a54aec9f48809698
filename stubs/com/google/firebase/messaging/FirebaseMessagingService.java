// Stand-in for Firebase Cloud Messaging: the service base class the app extends. Nothing delivers
// pushes by itself: the host (test or launcher) creates the app's service and calls
// onNewToken / onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
