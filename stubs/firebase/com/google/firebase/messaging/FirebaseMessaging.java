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
    private boolean initialisationAuto;
    private boolean delegation;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setNotificationDelegationEnabled(boolean active) {
        delegation = active;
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

    public synchronized void setAutoInitEnabled(boolean active) {
        initialisationAuto = active;
    }
}
