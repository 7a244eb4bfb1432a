// Stand-in for Firebase Cloud Messaging's message (see README): built from the fields a push
// carries, "gcm.notification.*" for the notification part, every other plain key as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final Bundle champs;

    public RemoteMessage(Bundle champs) {
        this.champs = new Bundle(champs);
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        for (String cle : champs.keySet()) {
            if (cle.startsWith(NOTIFICATION)) return new Notification();
        }
        return null;
    }

    public Map<String, String> getData() {
        Map<String, String> donnees = new HashMap<>();
        for (String cle : champs.keySet()) {
            Object valeur = champs.get(cle);
            if (valeur instanceof String && !cle.startsWith("google.") && !cle.startsWith("gcm.")) {
                donnees.put(cle, (String) valeur);
            }
        }
        return donnees;
    }

    public final class Notification {
        private Notification() {
        }

        public String getTitle() {
            return champs.getString(NOTIFICATION + "title");
        }

        public String getBody() {
            return champs.getString(NOTIFICATION + "body");
        }

        public String getChannelId() {
            return champs.getString(NOTIFICATION + "android_channel_id");
        }

        public String getTag() {
            return champs.getString(NOTIFICATION + "tag");
        }
    }
}
