// Stand-in for Firebase Cloud Messaging's service base class, which is not served here. Push
// messages and tokens come from Google's servers: here the host (a test, or the launcher) hands
// them to the service.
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
