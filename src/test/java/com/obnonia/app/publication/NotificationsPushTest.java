/*
 * Robolectric tests for push notifications. They check registration and unregistration from the
 * page through scene commands, and message display by the messaging service once consent exists.
 * Taps on a notification are replayed by starting or re-entering the activity with the saved
 * intent. State is observed through the shadow NotificationManager and the preferences file the
 * production code writes.
 */
package com.obnonia.app.publication;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPushTest {
    /**
     * Matches a whole version-1 success reply whose id is one lowercase letter and whose result
     * holds a token of at least 20 URL-safe Base64 characters; group 1 captures that token.
     */
    private static final Pattern JETON = Pattern.compile("\\{\"version\":1,\"id\":\"[a-z]\",\"ok\":true,\"resultat\":\\{\"token\":\"([A-Za-z0-9_-]{20,})\"}}");
    private Application application;
    private NotificationManager gestionnaire;
    private SharedPreferences preferences;

    @Before
    public void preparer() {
        application = RuntimeEnvironment.getApplication();
        gestionnaire = application.getSystemService(NotificationManager.class);
        // Read directly so the tests can observe the consent flag "inscription_autorisee" and the
        // renewal flag "jeton_a_renouveler".
        preferences = application.getSharedPreferences("or_notifications_production_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void inscriptionDonneUnJetonEtDesinscriptionLeSupprime() {
        Scene scene = Scene.demarrer().engager();
        // Without the POST_NOTIFICATIONS permission, registration answers with the
        // NOTIFICATIONS_INDISPONIBLES error instead of a token.
        assertEquals(Scene.reponseErreur("a", "NOTIFICATIONS_INDISPONIBLES"), scene.commande("a", "notifications.inscrire", "{}"));
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String premier = jeton(scene.commande("b", "notifications.inscrire", "{}"));
        assertEquals(42, gestionnaire.getNotificationChannels().size());
        assertTrue(preferences.getBoolean("inscription_autorisee", false));
        // Registering again while still registered returns the same token; only after the
        // unregistration below is a different one issued.
        assertEquals(premier, jeton(scene.commande("c", "notifications.inscrire", "{}")));
        assertEquals(Scene.reponseSucces("d", "{\"desinscrit\":true}"), scene.commande("d", "notifications.desinscrire", "{}"));
        assertFalse(preferences.getBoolean("inscription_autorisee", false));
        assertNotEquals(premier, jeton(scene.commande("e", "notifications.inscrire", "{}")));
    }

    @Test
    public void messagePousseAfficheAvecConsentementEtSonToucherOuvreSonLien() {
        ServiceMessagerieProduction service = Robolectric.buildService(ServiceMessagerieProduction.class).create().get();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RemoteMessage message = message("or_cloche_velours_public_v1", "/compte/messages/42");
        service.onMessageReceived(message);
        // The permission alone is not enough: without a registration from the page, the received
        // message posts nothing.
        assertTrue(shadowOf(gestionnaire).getAllNotifications().isEmpty());

        // Consent comes with a registration from the page.
        Scene scene = Scene.demarrer().engager();
        jeton(scene.commande("a", "notifications.inscrire", "{}"));
        service.onMessageReceived(message);
        // Looked up by the message's tag and the id 1002, so the later message with the same tag
        // replaces this notification.
        Notification recue = shadowOf(gestionnaire).getNotification("annonce-7", 1002);
        assertEquals("Nouvelle annonce", recue.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("La messe de dimanche est avancée.", recue.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("or_cloche_velours_public_v1", recue.getChannelId());
        assertEquals(Notification.VISIBILITY_PUBLIC, recue.visibility);
        Intent touche = shadowOf(recue.contentIntent).getSavedIntent();

        // Tapped while the app isn't running: the app starts on that page.
        ActivityController<PublicationActivity> controleur =
                Robolectric.buildActivity(PublicationActivity.class, touche).setup();
        // Wraps the new controller so the WebView of the activity launched by the tap can be
        // inspected.
        Scene ouverte = new Scene(controleur);
        assertEquals("https://publication.example/compte/messages/42", shadowOf(ouverte.web).getLastLoadedUrl());

        // A discreet channel hides the text; a path outside /compte falls back to the notifications.
        service.onMessageReceived(message("or_cloche_velours_v1", "https://ailleurs.example/"));
        Notification discrete = shadowOf(gestionnaire).getNotification("annonce-7", 1002);
        assertEquals("Offices Religieux", discrete.extras.getString(Notification.EXTRA_TITLE));
        // newIntent delivers the second tap to the already running activity rather than starting
        // another one.
        controleur.newIntent(shadowOf(discrete.contentIntent).getSavedIntent());
        assertEquals("https://publication.example/compte/notifications", shadowOf(ouverte.web).getLastLoadedUrl());
    }

    @Test
    public void nouveauJetonEstARenouveler() {
        // A fresh application starts with the renewal flag unset (default false), so the assertion
        // below proves onNewToken set it.
        assertFalse(preferences.getBoolean("jeton_a_renouveler", false));
        Robolectric.buildService(ServiceMessagerieProduction.class).create().get().onNewToken("jeton-neuf");
        assertTrue(preferences.getBoolean("jeton_a_renouveler", false));
    }

    /**
     * String.valueOf turns a missing reply into "null", so the match fails with the reply as its
     * message instead of throwing a NullPointerException.
     */
    private static String jeton(String reponse) {
        Matcher correspondance = JETON.matcher(String.valueOf(reponse));
        assertTrue(reponse, correspondance.matches());
        return correspondance.group(1);
    }

    /**
     * Builds the RemoteMessage from a Bundle with Firebase's notification keys (title, body,
     * channel, tag) plus a custom "href" data field that gives the page to open.
     */
    private static RemoteMessage message(String canal, String href) {
        Bundle champs = new Bundle();
        champs.putString("google.message_id", "0:1234");
        champs.putString("gcm.notification.title", "Nouvelle annonce");
        champs.putString("gcm.notification.body", "La messe de dimanche est avancée.");
        champs.putString("gcm.notification.android_channel_id", canal);
        champs.putString("gcm.notification.tag", "annonce-7");
        champs.putString("href", href);
        return new RemoteMessage(champs);
    }
}
