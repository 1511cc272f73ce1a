/*
 * Stand-in for Firebase Cloud Messaging's service base class, which no registry here serves: an
 * Android Service that hands a new push token to onNewToken. It receives no messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
