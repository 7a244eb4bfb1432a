/*
 * Manages Android notifications for the app. It creates a fixed set of channels, one per embedded
 * sound plus a silent one, each in a discreet and a preview visibility mode. It reports and
 * requests the POST_NOTIFICATIONS permission, registers with and unregisters from Firebase Cloud
 * Messaging, and displays test and received messages. Registration and unregistration run on the
 * main thread and capture generation counters under a shared static lock, so a later action makes
 * earlier pending callbacks fail. A consent flag in SharedPreferences is set only once a token is
 * obtained and is cleared on unregister; received messages are displayed only while it is true.
 * Tapped notifications carry a path that cheminSur revalidates, falling back to CHEMIN_REPLI.
 */
package com.obnonia.app.publication;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestionnaire de notifications de production.
 */
public final class NotificationsProduction {
    /**
     * Path returned by cheminSur whenever a candidate path is null, too long, malformed or unsafe,
     * so callers always get a usable path.
     */
    public static final String CHEMIN_REPLI = "/compte/notifications";
    /**
     * Boolean extra marking intents built by afficher; lireCheminNotification uses it to pick
     * which extra holds the path, then strips it.
     */
    private static final String EXTRA_TOUCHE = "or_notification_production";
    private static final String EXTRA_CHEMIN = "or_notification_chemin";
    /**
     * Preferences file name, also opened directly by the static nouveauJeton.
     */
    private static final String PREFS = "or_notifications_production_v1";
    /**
     * True only after demanderJetonSurUi has obtained a non-empty token; desinscrire sets it to
     * false first. recevoir shows nothing while it is false.
     */
    private static final String CONSENTEMENT = "inscription_autorisee";
    /**
     * Set just before the runtime prompt is issued, so etatPermission can tell a refused prompt
     * ("denied") from one never shown ("prompt").
     */
    private static final String PERMISSION_DEMANDEE = "permission_demandee";
    private static final String TITRE_GENERIQUE = "Offices Religieux";
    private static final String TEXTE_GENERIQUE = "Vous avez une nouvelle notification.";
    /**
     * Static lock shared by all instances; it guards generationActionNative,
     * suppressionsTokenEnCours and each instance's generationInscription.
     */
    private static final Object INSCRIPTION_LOCK = new Object();
    /**
     * deleteToken tasks started by desinscrire that have not yet completed; inscrire waits for all
     * of them before calling getToken.
     */
    private static final List<Task<Void>> suppressionsTokenEnCours = new ArrayList<>();
    /**
     * Incremented by every inscrire and desinscrire run on any instance; a pending callback
     * compares its captured value to detect that a newer action has begun.
     */
    private static long generationActionNative = 0;

    /**
     * Sound identifiers, index-aligned with LIBELLES; ressourceSon turns "cloche-feutree" into the
     * raw resource name "or_cloche_feutree".
     */
    private static final String[] SONS = {
        "carillon-de-paix", "carillon-paroissial", "cloche-feutree", "cloche-velours",
        "perle-claire", "aurore", "source-paisible", "souffle-doux", "clartes",
        "jardin-serein", "echo-lumineux", "gouttes-de-joie", "horizon",
        "accord-fraternel", "lueur-du-soir", "bip-discret", "double-bip",
        "pop-clair", "signal-sms", "touche-numerique"
    };
    /**
     * Channel labels in the same order and count as SONS; preparerEtListerCanaux reads both arrays
     * with the same index.
     */
    private static final String[] LIBELLES = {
        "Carillon de la paix", "Carillon paroissial", "Cloche feutrée", "Cloche velours",
        "Perle claire", "Aurore", "Source paisible", "Souffle doux", "Clartés",
        "Jardin serein", "Écho lumineux", "Gouttes de joie", "Horizon",
        "Accord fraternel", "Lueur du soir",
        "Bip discret · SMS", "Double bip · SMS", "Pop clair · SMS",
        "Signal SMS", "Touche numérique · SMS"
    };

    private final Context context;
    private final SharedPreferences preferences;
    private final Handler principal;
    /**
     * Per-instance registration generation, bumped by inscrire, desinscrire and
     * annulerInscriptionEnCours so this instance's pending registration callbacks give up.
     */
    private long generationInscription = 0;

    /**
     * Keeps the application context rather than the given one, and a main-looper Handler that
     * executerSurUi uses to post work.
     */
    public NotificationsProduction(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.principal = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports the same state under both "display" and "receive". The rationale flag is computed
     * only on API 33+ and when an Activity is supplied.
     */
    public JSONObject etatPermission(Activity activity) {
        boolean autorise = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
        boolean demandee = preferences.getBoolean(PERMISSION_DEMANDEE, false);
        boolean explication = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity != null
            && ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            );
        String etat = etatPermissionPour(
            Build.VERSION.SDK_INT,
            autorise,
            NotificationManagerCompat.from(context).areNotificationsEnabled(),
            demandee,
            explication
        );
        return objet("display", etat, "receive", etat);
    }

    /**
     * Pure decision table. For example, SDK 33 with the permission missing, already asked and no
     * rationale gives "denied"; the same case when never asked gives "prompt". Below 33, or once
     * granted, the result depends only on whether notifications are enabled for the app.
     */
    static String etatPermissionPour(
        int sdkInt,
        boolean runtimeAutorise,
        boolean notificationsActivees,
        boolean dejaDemandee,
        boolean rationale
    ) {
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !runtimeAutorise) {
            // An asked permission that no longer shows a rationale is treated as permanently
            // refused. A rationale means the prompt can still be shown, so "prompt" is returned.
            return dejaDemandee && !rationale ? "denied" : "prompt";
        }
        return notificationsActivees ? "granted" : "denied";
    }

    /**
     * Throws if the screen is finishing or destroyed, or if the request code is outside 0..0xffff.
     * It returns silently when no runtime permission is needed or it is already granted.
     */
    public void demanderPermission(Activity activity, int requestCode) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            throw new IllegalStateException("L’écran n’est plus disponible.");
        }
        if (requestCode < 0 || requestCode > 0xffff) {
            throw new IllegalArgumentException("Code de demande de permission invalide.");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Recorded before the dialog is posted, so etatPermission classifies the state correctly
        // even while the dialog is open.
        preferences.edit().putBoolean(PERMISSION_DEMANDEE, true).apply();
        // The request is posted to the Activity's UI thread so callers on other threads can use
        // this method.
        activity.runOnUiThread(() -> ActivityCompat.requestPermissions(
            activity,
            new String[]{ Manifest.permission.POST_NOTIFICATIONS },
            requestCode
        ));
    }

    /**
     * Ensures every channel exists and returns their descriptions. Each of the two modes yields 20
     * sound entries and one silent entry, 42 in total. Existing channels are left untouched,
     * because on Android O and later a channel's sound cannot be changed after creation. Below O,
     * entries are still listed but nothing is created.
     */
    public JSONArray preparerEtListerCanaux() {
        JSONArray resultat = new JSONArray();
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // false gives mode "discret" with private lock-screen visibility; true gives "apercu" with
        // public visibility.
        for (boolean apercu : new boolean[]{false, true}) {
            String mode = apercu ? "apercu" : "discret";
            int visibilite = apercu
                ? Notification.VISIBILITY_PUBLIC
                : Notification.VISIBILITY_PRIVATE;
            String suffixe = apercu ? " · Aperçus visibles" : " · Discret";
            for (int i = 0; i < SONS.length; i += 1) {
                String id = canal(SONS[i], true, mode);
                // uriSon throws IllegalStateException if the raw resource is missing, even below
                // O, so an incomplete sound set makes the whole listing fail.
                Uri son = uriSon(SONS[i]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && manager.getNotificationChannel(id) == null) {
                    NotificationChannel canal =
                        new NotificationChannel(id, LIBELLES[i] + suffixe, NotificationManager.IMPORTANCE_HIGH);
                    canal.setDescription("Messages et publications que vous avez choisis");
                    canal.setSound(
                        son,
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    );
                    canal.setLockscreenVisibility(visibilite);
                    canal.enableVibration(true);
                    manager.createNotificationChannel(canal);
                }
                // "sound" is the resource name plus ".wav", for example "or_aurore.wav" for
                // "aurore".
                resultat.put(objet("id", id, "name", LIBELLES[i] + suffixe, "sound", ressourceSon(SONS[i]) + ".wav"));
            }

            // SONS[0] only satisfies canal's validation. With sound off the id is
            // "or_silencieux_v1" or "or_silencieux_public_v1".
            String silencieux = canal(SONS[0], false, mode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(silencieux) == null) {
                NotificationChannel canal =
                    new NotificationChannel(silencieux, "Alertes silencieuses" + suffixe, NotificationManager.IMPORTANCE_LOW);
                canal.setDescription("Messages sans son ni vibration");
                canal.setSound(null, null);
                canal.enableVibration(false);
                canal.setLockscreenVisibility(visibilite);
                manager.createNotificationChannel(canal);
            }
            // JSONObject.NULL keeps the "sound" key present with an explicit JSON null.
            resultat.put(objet(
                "id", silencieux,
                "name", "Alertes silencieuses" + suffixe,
                "sound", JSONObject.NULL
            ));
        }
        return resultat;
    }

    /**
     * Registers with an authorization check that always passes.
     */
    public void inscrire(Callback callback) {
        inscrire(callback, () -> true);
    }

    /**
     * Registration flow, all on the main thread. It checks the caller's supplier and the
     * permission, then bumps both generations and ensures the channels exist. Next it disables FCM
     * notification delegation, waits for any pending token deletions, and requests a token through
     * demanderJetonSurUi. Every step after an asynchronous boundary rechecks the captured
     * generations.
     */
    public void inscrire(Callback callback, BooleanSupplier toujoursAutorise) {
        if (callback == null || toujoursAutorise == null) {
            throw new IllegalArgumentException("Autorisation native manquante.");
        }
        executerSurUi(() -> {
            if (!autorisationValideSurUi(toujoursAutorise)) {
                callback.echec("Inscription interrompue.");
                return;
            }
            if (!permissionAccordee()) {
                callback.echec("Notifications non autorisées. Vérifiez les réglages du téléphone.");
                return;
            }
            // The captured values identify this attempt. Any later inscrire, desinscrire or
            // annulerInscriptionEnCours changes them, and the pending steps then report
            // "Inscription interrompue.".
            final long action;
            final long inscription;
            synchronized (INSCRIPTION_LOCK) {
                action = generationActionNative + 1;
                generationActionNative = action;
                generationInscription += 1;
                inscription = generationInscription;
            }
            final FirebaseMessaging messaging;
            try {
                // Channel creation runs inside the try, so a missing sound or icon resource
                // surfaces here as a RuntimeException, together with a failing
                // FirebaseMessaging.getInstance.
                preparerEtListerCanaux();
                messaging = FirebaseMessaging.getInstance();
            } catch (RuntimeException exception) {
                callback.echec("Le service de notifications attend sa configuration.");
                return;
            }
            // Rechecked after the synchronous setup, before any asynchronous work starts.
            if (!inscriptionToujoursAutorisee(action, inscription, toujoursAutorise)) {
                callback.echec("Inscription interrompue.");
                return;
            }
            try {
                // Registration stops unless turning delegation off succeeds; a thrown exception is
                // reported the same way as a failed task.
                Task<Void> activation = messaging.setNotificationDelegationEnabled(false);
                // The completion listener is marshalled back to the main thread because the
                // generation and supplier checks require it.
                activation.addOnCompleteListener(settingTask -> executerSurUi(() -> {
                    if (!inscriptionToujoursAutorisee(action, inscription, toujoursAutorise)) {
                        callback.echec("Inscription interrompue.");
                        return;
                    }
                    if (!settingTask.isSuccessful()) {
                        callback.echec("L’activation des notifications n’a pas pu être confirmée.");
                        return;
                    }
                    final List<Task<Void>> suppressionsALirePlusTard;
                    // Copied under the lock, because desinscrire completion handlers remove
                    // entries concurrently.
                    synchronized (INSCRIPTION_LOCK) {
                        suppressionsALirePlusTard = new ArrayList<>(suppressionsTokenEnCours);
                    }
                    if (!suppressionsALirePlusTard.isEmpty()) {
                        // whenAllComplete finishes whether the deletions succeed or fail, so a
                        // token is requested either way once they have all settled.
                        Tasks.whenAllComplete(suppressionsALirePlusTard)
                            .addOnCompleteListener(fin -> executerSurUi(() ->
                                demanderJetonSurUi(
                                    messaging,
                                    action,
                                    inscription,
                                    toujoursAutorise,
                                    callback
                                )
                            ));
                        return;
                    }
                    demanderJetonSurUi(
                        messaging,
                        action,
                        inscription,
                        toujoursAutorise,
                        callback
                    );
                }));
            } catch (RuntimeException exception) {
                callback.echec("L’activation des notifications n’a pas pu être confirmée.");
            }
        });
    }

    /**
     * Bumps only this instance's registration generation, not the shared action counter, so
     * pending desinscrire callbacks are unaffected.
     */
    public void annulerInscriptionEnCours() {
        executerSurUi(() -> {
            synchronized (INSCRIPTION_LOCK) {
                generationInscription += 1;
            }
        });
    }

    /**
     * Unregistration. Consent is cleared at once, FCM auto-init is turned off and the token
     * deleted. Success is reported only if no newer action has started and consent is still false
     * when the deletion completes.
     */
    public void desinscrire(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Réponse native manquante.");
        }
        executerSurUi(() -> {
            final long action;
            // Bumping both counters also aborts any registration still in progress.
            synchronized (INSCRIPTION_LOCK) {
                action = generationActionNative + 1;
                generationActionNative = action;
                generationInscription += 1;
            }
            preferences.edit().putBoolean(CONSENTEMENT, false).apply();
            try {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                messaging.setAutoInitEnabled(false);
                // The task is added to the pending list before its listener is attached, so the
                // removal in the listener can never run before the insertion.
                final Task<Void> suppression = messaging.deleteToken();
                synchronized (INSCRIPTION_LOCK) {
                    suppressionsTokenEnCours.add(suppression);
                }
                suppression.addOnCompleteListener(task -> executerSurUi(() -> {
                    synchronized (INSCRIPTION_LOCK) {
                        suppressionsTokenEnCours.remove(suppression);
                        // A newer inscrire or desinscrire changes the action counter; a completed
                        // registration sets consent back to true. Either case makes this result
                        // obsolete.
                        if (action != generationActionNative
                            || preferences.getBoolean(CONSENTEMENT, false)) {
                            callback.echec("Désactivation remplacée par une nouvelle action.");
                            return;
                        }
                    }
                    if (!task.isSuccessful()) {
                        callback.echec("La désactivation locale n’a pas pu être confirmée. Réessayez.");
                        return;
                    }
                    callback.succes(objet("ok", true));
                }));
            } catch (RuntimeException exception) {
                callback.echec("La désactivation locale n’a pas pu être confirmée.");
            }
        });
    }

    /**
     * Must be called on the main thread. Title is limited to 200 chars, message to 2000, and
     * affichage and son must be known values. The fixed tag and id 1001 make each test replace the
     * previous test notification.
     */
    public void tester(String titre, String message, String affichage, boolean sonActive, String son) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("L’essai doit être déclenché depuis l’écran actif.");
        }
        if (!texteValide(titre, 200)
            || !texteValide(message, 2000)
            || !modeValide(affichage)
            || !sonValide(son)) {
            throw new IllegalArgumentException("Paramètres de notification invalides.");
        }
        afficher(titre, message, affichage, sonActive, son, CHEMIN_REPLI, "or-essai-production", 1001);
    }

    /**
     * Handles an FCM message. Only the notification payload is used, and only while consent and
     * permission hold. The remote channel id selects sound and mode: "or_aurore_public_v1" gives
     * sound "aurore", full text, with sound. "or_silencieux_v1" gives SONS[0], silent and
     * discreet. An unknown or missing id also falls back to SONS[0], silent and discreet.
     */
    void recevoir(RemoteMessage message) {
        if (!preferences.getBoolean(CONSENTEMENT, false) || !permissionAccordee()) {
            return;
        }
        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) {
            return;
        }
        String canalDistant = notification.getChannelId();
        boolean completDemande = canalDistant != null && canalDistant.endsWith("_public_v1");
        String son = sonDepuisCanal(canalDistant);
        // son is null whenever canalDistant is null, so the short-circuit keeps startsWith from
        // running on null.
        boolean silencieux = son == null || canalDistant.startsWith("or_silencieux");
        if (son == null) {
            son = SONS[0];
            completDemande = false;
        }
        String titre = texteValide(notification.getTitle(), 200) ? notification.getTitle() : TITRE_GENERIQUE;
        // The body limit here is 2400 chars, larger than the 2000 accepted by tester; invalid
        // title or body falls back to the generic text.
        String texte = texteValide(notification.getBody(), 2400) ? notification.getBody() : TEXTE_GENERIQUE;
        String distant = notification.getTag();
        // The remote tag is used only if it has 1 to 120 characters from [A-Za-z0-9_-], since
        // afficher places it in the intent action.
        String tag = distant != null && distant.matches("[A-Za-z0-9_-]{1,120}")
            ? distant
            : "or-message-production";
        // The "href" data entry is reduced to a safe path, or CHEMIN_REPLI.
        String chemin = cheminSur(message.getData().get("href"));
        final String sonChoisi = son;
        final boolean complet = completDemande;
        executerSurUi(() -> {
            // Consent and permission are checked again on the main thread, because an unregister
            // may have run after the message arrived.
            if (!preferences.getBoolean(CONSENTEMENT, false) || !permissionAccordee()) {
                return;
            }
            try {
                // All received messages share id 1002, so messages with the same tag replace one
                // another.
                afficher(
                    titre,
                    texte,
                    complet ? "complet" : "discret",
                    !silencieux,
                    sonChoisi,
                    chemin,
                    tag,
                    1002
                );
            } catch (RuntimeException ignored) {
                // L'échec d'affichage d'un message reçu est ignoré.
            }
        });
    }

    /**
     * Static, so it can run without an instance. It only sets the "jeton_a_renouveler" flag in the
     * same preferences file.
     */
    static void nouveauJeton(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("jeton_a_renouveler", true).apply();
    }

    /**
     * Builds and posts a notification. It throws SecurityException if the permission is missing,
     * the target channel is absent or blocked, or the system refuses the post.
     */
    private void afficher(
        String titre,
        String message,
        String affichage,
        boolean sonActive,
        String son,
        String chemin,
        String tag,
        int requestCode
    ) {
        if (!permissionAccordee()) {
            throw new SecurityException("Notifications non autorisées. Vérifiez les réglages du téléphone.");
        }
        preparerEtListerCanaux();
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound is used only when the interruption filter is ALL; under Do Not Disturb modes the
        // silent channel is chosen.
        boolean sonNotification = sonActive
            && sonAutoriseParFiltre(manager.getCurrentInterruptionFilter());
        // canal tests only for "discret", so "complet" maps to the same "_public_v1" channel as
        // "apercu"; for example, "aurore" with sound and "complet" gives "or_aurore_public_v1".
        String canal = canal(son, sonNotification, affichage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel infoCanal = manager.getNotificationChannel(canal);
            // Importance NONE means the user blocked this channel in settings.
            if (infoCanal == null
                || infoCanal.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                throw new SecurityException("Ce canal de notification est désactivé dans les réglages du téléphone.");
            }
        }

        Presentation presentation = presentation(affichage, titre, message);
        titre = presentation.titre;
        message = presentation.texte;
        // The action includes the tag, so notifications with different tags get distinct
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of one that matches.
        Intent intention =
            new Intent()
                .setClassName(context, "com.obnonia.app.publication.PublicationActivity")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(context.getPackageName() + ".NOTIFICATION." + tag)
                .putExtra(EXTRA_TOUCHE, true)
                .putExtra(EXTRA_CHEMIN, cheminSur(chemin));
        PendingIntent ouvrir =
            PendingIntent.getActivity(
                context,
                requestCode,
                intention,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        // The icon is resolved by name; 0 means the drawable does not exist.
        int petiteIcone = context.getResources().getIdentifier(
            "ic_stat_offices",
            "drawable",
            context.getPackageName()
        );
        if (petiteIcone == 0) {
            throw new IllegalStateException("L’icône des notifications est absente.");
        }
        // Generic version shown on a secure lock screen when the main notification's visibility is
        // private.
        NotificationCompat.Builder versionPublique =
            new NotificationCompat.Builder(context, canal)
                .setSmallIcon(petiteIcone)
                .setContentTitle(TITRE_GENERIQUE)
                .setContentText(TEXTE_GENERIQUE)
                .setContentIntent(ouvrir);
        NotificationCompat.Builder notification =
            new NotificationCompat.Builder(context, canal)
                .setSmallIcon(petiteIcone)
                .setContentTitle(titre)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPublicVersion(versionPublique.build())
                .setContentIntent(ouvrir)
                .setAutoCancel(true)
                .setVisibility(
                    presentation.afficherContenu
                        ? NotificationCompat.VISIBILITY_PUBLIC
                        : NotificationCompat.VISIBILITY_PRIVATE
                )
                .setPriority(sonNotification ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);
        if (!sonNotification) {
            notification.setSilent(true);
        }
        // Below O there are no channels, so sound and vibration are set on the notification
        // itself. setDefaults(0) clears the system defaults, and the pattern waits 0 ms then
        // vibrates 180 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.setDefaults(0);
            if (sonNotification) {
                notification.setSound(uriSon(son)).setVibrate(new long[]{0, 180});
            } else {
                notification.setSound(null).setVibrate(null);
            }
        }
        // Permission is checked again just before posting, because it may have been revoked during
        // the build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Notifications non autorisées. Vérifiez les réglages du téléphone.");
        }
        try {
            NotificationManagerCompat.from(context).notify(
                tag,
                requestCode,
                notification.build()
            );
        } catch (SecurityException exception) {
            // A refusal by the system is rethrown with a message pointing to the phone settings.
            throw new SecurityException("Les notifications ont été désactivées. Vérifiez les réglages du téléphone.");
        }
    }

    /**
     * Returns the path carried by a tapped notification, or null. It accepts intents from afficher
     * (EXTRA_CHEMIN) and FCM intents identified by "google.message_id" (path in "href"). The
     * extras are removed, so delivering the same intent again returns null, and any runtime
     * failure also yields null.
     */
    public static String lireCheminNotification(Intent intention) {
        if (intention == null) {
            return null;
        }
        try {
            boolean produit = intention.getBooleanExtra(EXTRA_TOUCHE, false);
            boolean distant = intention.hasExtra("google.message_id");
            if (!produit && !distant) {
                return null;
            }
            String chemin = intention.getStringExtra(produit ? EXTRA_CHEMIN : "href");
            intention.removeExtra(EXTRA_TOUCHE);
            intention.removeExtra(EXTRA_CHEMIN);
            intention.removeExtra("google.message_id");
            intention.removeExtra("href");
            return cheminSur(chemin);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Returns the path unchanged only if it is "/compte" or lies under it, uses no query, fragment
     * or backslash, is already normalized, and has no segment decoding to ".", "..", "/", "?",
     * "#", "%", a control character or U+FFFD. For example, "/compte/dons" passes, "/compte/../x"
     * fails normalization, "/compte/%2e%2e" decodes to "..", "/compte/a%2Fb" decodes to a slash,
     * and "%2525" leaves a "%". Malformed escapes throw and also give CHEMIN_REPLI.
     */
    public static String cheminSur(String chemin) {
        if (chemin == null
            || chemin.length() > 1024
            || !chemin.matches("^/compte(?:/[^?#\\\\]*)?$")) {
            return CHEMIN_REPLI;
        }
        try {
            URI uri = new URI(chemin);
            if (uri.isAbsolute()
                || uri.getRawAuthority() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !uri.normalize().toString().equals(chemin)) {
                return CHEMIN_REPLI;
            }
            for (String segment : chemin.split("/", -1)) {
                // "+" is escaped first so URLDecoder keeps it literal instead of turning it into a
                // space. U+FFFD in the result catches malformed UTF-8 escapes.
                String decode = URLDecoder.decode(
                    segment.replace("+", "%2B"),
                    StandardCharsets.UTF_8.name()
                );
                if (decode.equals(".")
                    || decode.equals("..")
                    || decode.matches("(?s).*[\\\\/?#%\\x00-\\x1f\\x7f\\uFFFD].*")) {
                    return CHEMIN_REPLI;
                }
            }
        } catch (Exception exception) {
            return CHEMIN_REPLI;
        }
        return chemin;
    }

    /**
     * Channel id for a sound and mode; for example, ("aurore", true, "discret") gives
     * "or_aurore_v1" and ("aurore", false, "apercu") gives "or_silencieux_public_v1". It throws on
     * an unknown sound or mode.
     */
    static String canal(String son, boolean sonActive, String affichage) {
        if (!modeValide(affichage) || !sonValide(son)) {
            throw new IllegalArgumentException("Choix de notification invalide.");
        }
        return (sonActive ? ressourceSon(son) : "or_silencieux")
            + ("discret".equals(affichage) ? "_v1" : "_public_v1");
    }

    /**
     * Inverse of canal for known ids. Both silent ids map to SONS[0], a sound id maps to its
     * sound, and anything else, or null, gives null.
     */
    static String sonDepuisCanal(String canal) {
        if (canal == null) {
            return null;
        }
        if (canal.equals("or_silencieux_v1") || canal.equals("or_silencieux_public_v1")) {
            return SONS[0];
        }
        for (String son : SONS) {
            if (canal.equals(canal(son, true, "discret"))
                || canal.equals(canal(son, true, "apercu"))) {
                return son;
            }
        }
        return null;
    }

    /**
     * Returns an unmodifiable list over a copy, so callers cannot change SONS.
     */
    static List<String> sons() {
        return Collections.unmodifiableList(Arrays.asList(SONS.clone()));
    }

    /**
     * Maps a validated sound to its raw resource name by prefixing "or_" and replacing hyphens
     * with underscores.
     */
    static String ressourceSon(String son) {
        if (!sonValide(son)) {
            throw new IllegalArgumentException("Son invalide.");
        }
        return "or_" + son.replace('-', '_');
    }

    private static boolean sonValide(String son) {
        return son != null && Arrays.asList(SONS).contains(son);
    }

    /**
     * Accepts exactly three modes; only presentation distinguishes "apercu" from "complet".
     */
    private static boolean modeValide(String affichage) {
        return "discret".equals(affichage)
            || "apercu".equals(affichage)
            || "complet".equals(affichage);
    }

    /**
     * Title, text and lock-screen visibility that afficher applies to a notification.
     */
    static final class Presentation {
        final String titre;
        final String texte;
        final boolean afficherContenu;

        Presentation(String titre, String texte, boolean afficherContenu) {
            this.titre = titre;
            this.texte = texte;
            this.afficherContenu = afficherContenu;
        }
    }

    /**
     * "discret" shows the generic title and text with private visibility. "apercu" keeps the title
     * and truncates the text. "complet" shows both unchanged; both of these use public visibility.
     */
    static Presentation presentation(String affichage, String titre, String texte) {
        if (!modeValide(affichage)) {
            throw new IllegalArgumentException("Affichage invalide.");
        }
        if ("discret".equals(affichage)) {
            return new Presentation(TITRE_GENERIQUE, TEXTE_GENERIQUE, false);
        }
        return new Presentation(
            titre,
            "apercu".equals(affichage) ? apercu(texte) : texte,
            true
        );
    }

    /**
     * Counts code points rather than chars, so a surrogate pair is never split. A 150-code-point
     * text keeps its first 110, drops trailing whitespace and adds "…".
     */
    private static String apercu(String texte) {
        if (texte.codePointCount(0, texte.length()) <= 110) {
            return texte;
        }
        int fin = texte.offsetByCodePoints(0, 110);
        return texte.substring(0, fin).replaceAll("\\s+$", "") + "…";
    }

    static boolean texteValide(String texte, int maximum) {
        if (texte == null || texte.isEmpty() || texte.length() > maximum) {
            return false;
        }
        for (int i = 0; i < texte.length(); i += 1) {
            char caractere = texte.charAt(i);
            if ((caractere < 0x20 && caractere != 0x09 && caractere != 0x0a && caractere != 0x0d)
                || caractere == 0x7f) {
                return false;
            }
            if (Character.isHighSurrogate(caractere)) {
                if (i + 1 >= texte.length() || !Character.isLowSurrogate(texte.charAt(i + 1))) {
                    return false;
                }
                // Skips the low surrogate that was just checked.
                i += 1;
            } else if (Character.isLowSurrogate(caractere)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only INTERRUPTION_FILTER_ALL allows sound; every other filter value gives false.
     */
    static boolean sonAutoriseParFiltre(int interruptionFilter) {
        return interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    private Uri uriSon(String son) {
        String ressource = ressourceSon(son);
        if (context.getResources().getIdentifier(
            ressource,
            "raw",
            context.getPackageName()
        ) == 0) {
            throw new IllegalStateException("Les sons embarqués des notifications sont incomplets.");
        }
        return Uri.parse(
            "android.resource://" + context.getPackageName() + "/raw/" + ressource
        );
    }

    /**
     * Requires both the runtime permission (on API 33 and later) and notifications enabled for the
     * app.
     */
    private boolean permissionAccordee() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED)
            && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True only if neither counter has changed since capture, the caller's supplier returns true
     * on the main thread, and notifications are still permitted. The generations are compared
     * under the lock; the supplier runs outside it.
     */
    private boolean inscriptionToujoursAutorisee(
        long action,
        long inscription,
        BooleanSupplier toujoursAutorise
    ) {
        synchronized (INSCRIPTION_LOCK) {
            if (action != generationActionNative
                || inscription != generationInscription) {
                return false;
            }
        }
        return autorisationValideSurUi(toujoursAutorise) && permissionAccordee();
    }

    /**
     * Checks the attempt before calling getToken and again in its main-thread callback. A failed,
     * null or empty token counts as failure. On success auto-init is enabled and consent stored
     * before the callback receives {"token": ...}.
     */
    private void demanderJetonSurUi(
        FirebaseMessaging messaging,
        long action,
        long inscription,
        BooleanSupplier toujoursAutorise,
        Callback callback
    ) {
        if (!inscriptionToujoursAutorisee(action, inscription, toujoursAutorise)) {
            callback.echec("Inscription interrompue.");
            return;
        }
        try {
            messaging.getToken().addOnCompleteListener(tokenTask -> {
                executerSurUi(() -> {
                    if (!inscriptionToujoursAutorisee(action, inscription, toujoursAutorise)) {
                        callback.echec("Inscription interrompue.");
                        return;
                    }
                    if (!tokenTask.isSuccessful()
                        || tokenTask.getResult() == null
                        || tokenTask.getResult().isEmpty()) {
                        callback.echec("Le téléphone n’a pas confirmé son inscription. Réessayez.");
                        return;
                    }
                    // If enabling auto-init throws, consent is not written and failure is
                    // reported.
                    try {
                        messaging.setAutoInitEnabled(true);
                        preferences.edit().putBoolean(CONSENTEMENT, true).apply();
                    } catch (RuntimeException exception) {
                        callback.echec("L’activation des notifications n’a pas pu être confirmée.");
                        return;
                    }
                    callback.succes(objet("token", tokenTask.getResult()));
                });
            });
        } catch (RuntimeException exception) {
            callback.echec("Le téléphone n’a pas confirmé son inscription. Réessayez.");
        }
    }

    /**
     * Returns false off the main thread or when the supplier throws, so an unusable supplier stops
     * registration instead of propagating.
     */
    private boolean autorisationValideSurUi(BooleanSupplier toujoursAutorise) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        try {
            return toujoursAutorise.getAsBoolean();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Runs synchronously when already on the main thread; otherwise the action is posted to the
     * main looper to run later.
     */
    private void executerSurUi(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            principal.post(action);
        }
    }

    /**
     * Builds a JSONObject from alternating key and value arguments. It expects an even count and
     * String keys. A JSONException, such as for a non-finite number, becomes
     * IllegalStateException.
     */
    private static JSONObject objet(Object... valeurs) {
        JSONObject resultat = new JSONObject();
        try {
            for (int i = 0; i < valeurs.length; i += 2) {
                resultat.put((String) valeurs[i], valeurs[i + 1]);
            }
        } catch (JSONException exception) {
            throw new IllegalStateException("Réponse native invalide.");
        }
        return resultat;
    }

    /**
     * Completion interface: succes receives a JSON result such as {"ok": true} or {"token": ...},
     * and echec receives a message string.
     */
    public interface Callback {
        void succes(JSONObject resultat);

        void echec(String message);
    }
}
