/*
 * Passes Firebase messaging callbacks to NotificationsProduction: each message goes to a new
 * instance's recevoir, and a new token triggers nouveauJeton without using its value.
 */
package com.obnonia.app.publication;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ServiceMessagerieProduction extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        new NotificationsProduction(this).recevoir(message);
    }

    @Override public void onNewToken(String ignored) {
        NotificationsProduction.nouveauJeton(this);
    }
}
