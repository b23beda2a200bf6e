/*
 * Receives Firebase Cloud Messaging callbacks: a message with a data payload triggers
 * FirebaseDBHelper.handleChimeUpdates(), and a new registration token is forwarded to the server
 * tagged as FCM.
 */
package com.kwad.chime;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.kwad.utils.KwadLogger;

public class ChimeFirebaseMessagingService extends FirebaseMessagingService {
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        KwadLogger.d("From: " + remoteMessage.getFrom());

        if (!remoteMessage.getData().isEmpty()) {
            KwadLogger.d("Message data payload: " + remoteMessage.getData());
            FirebaseDBHelper.handleChimeUpdates();
        }

        // A notification payload is only logged; it does not trigger a chime sync.
        if (remoteMessage.getNotification() != null) {
            KwadLogger.d("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    
    @Override
    public void onNewToken(final String refreshedToken) {
        KwadLogger.d("Refreshed token: " + refreshedToken);
        FirebaseDBHelper.sendRegistrationTokenToServer(refreshedToken, DeviceMessagingHelper.FCM);
    }
}
