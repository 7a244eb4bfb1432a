// Stand-in for Firebase Cloud Messaging's client (see README): no Google push server here, so
// the token is a fresh random value kept on this device until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final SecureRandom hasard = new SecureRandom();
    private String jeton;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** No system notification delegation here: the app shows its own notifications. */
    public Task<Void> setNotificationDelegationEnabled(boolean active) {
        return Tasks.forResult(null);
    }

    public synchronized Task<String> getToken() {
        if (jeton == null) {
            byte[] octets = new byte[32];
            hasard.nextBytes(octets);
            jeton = Base64.getUrlEncoder().withoutPadding().encodeToString(octets);
        }
        return Tasks.forResult(jeton);
    }

    public synchronized Task<Void> deleteToken() {
        jeton = null;
        return Tasks.forResult(null);
    }

    /** Without a push server no token is made on its own; getToken() makes it. */
    public void setAutoInitEnabled(boolean active) {
    }
}
