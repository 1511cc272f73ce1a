/*
 * Passes each new push token to GenericFunctions.sendRegistrationToServer, using this service as
 * its Context.
 */
package com.pelmevex.iwish;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        new GenericFunctions(this).sendRegistrationToServer(token);
    }
}
