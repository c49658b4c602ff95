/*
 * Stand-in for Firebase Cloud Messaging's service (Google's push service is not rebuilt here): an
 * Android Service with the two callbacks UpdateMessaging overrides. A push is delivered by calling
 * onMessageReceived, a new token by calling onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}
    public void onNewToken(String token) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
