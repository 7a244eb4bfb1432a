/*
 * Runs a publication site inside a WebView and exposes native document, download, file-picker and
 * notification services to it through a web message listener bound to one origin. Every navigation
 * takes a fresh generation number from the security policy and cancels whatever the previous page
 * had in flight. Bridge messages are decoded on one worker thread, then authorised, timed and run
 * on the main thread, where all state fields are read and written. A page becomes usable only once
 * it is engaged as rendered. Connectivity callbacks and main-frame load errors feed the recovery
 * policy, which decides when a full-screen error overlay reloads a reading page automatically.
 */
package com.obnonia.app.publication;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.obnonia.app.preview.RepriseReseauPolicy;
import com.obnonia.publication.PolitiqueSecuriteWebViewProduction;
import com.obnonia.publication.TransportJsonProduction;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Activité native du flux de publication, hébergée dans une WebView avec un pont natif. */
public final class PublicationActivity extends AppCompatActivity {
    /**
     * Both addresses are handed to the recovery policy; ORIGINE is also the base of every internal
     * load and the only origin the bridge listener accepts.
     */
    private static final String ERREUR_RESEAU = "https://publication.example/hors-ligne";
    private static final String ORIGINE = "https://publication.example";
    private static final String NOM_PONT = "ObnoNiaNative";
    /**
     * Request code compared in onRequestPermissionsResult to recognise the notification permission
     * dialog.
     */
    private static final int PERMISSION_NOTIFICATIONS = 4071;

    private WebView web;
    private LinearLayout ecranErreur;
    private TextView texteErreur;
    private Button boutonReessayer;
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Single decoding thread with at most two queued tasks; AbortPolicy makes execute throw when
     * one message is decoding and two wait, so a fourth concurrent message is dropped by
     * recevoirMessage rather than growing the backlog.
     */
    private final ThreadPoolExecutor decodeur = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2),
            new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * The policy receives a Base64 decoder using NO_WRAP, so the strings it decodes must have no
     * line breaks.
     */
    private final PolitiqueSecuriteWebViewProduction politique =
            new PolitiqueSecuriteWebViewProduction(valeur -> Base64.decode(valeur, Base64.NO_WRAP));
    /**
     * Shares the same policy instance, so visual-commit checks and document engagement see the
     * same generation state.
     */
    private final EngagementVisuelDocumentProduction engagementVisuel =
            new EngagementVisuelDocumentProduction(politique);
    private final RepriseReseauPolicy reprise = new RepriseReseauPolicy(ORIGINE, ERREUR_RESEAU);
    /**
     * Kept as one instance because removeCallbacks matches by identity; a new method reference
     * each time would never cancel the scheduled retry.
     */
    private final Runnable essayerReprise = this::reprendreAutomatiquement;
    /**
     * Timeout runnable per authorised call, so replying can cancel the timeout and navigation can
     * cancel them all.
     */
    private final Map<PolitiqueSecuriteWebViewProduction.AppelAutorise, Runnable> echeances = new LinkedHashMap<>();

    private DocumentsProduction documents;
    private TelechargementsMessagerieProduction telechargementsMessagerie;
    private FichiersChoisisProduction fichiers;
    private NotificationsProduction notifications;
    private ConnectivityManager connectivite;
    private ConnectivityManager.NetworkCallback surveillanceReseau;
    /**
     * Generation the current page's calls must match; replaced by invaliderPont on every
     * navigation.
     */
    private long generation;
    private boolean detruit;
    private boolean premierPlan;
    private boolean pontDisponible;
    /**
     * True only between engagerDocumentRendu and the next invaliderPont; documentCourant requires
     * it before file choosers and refusal replies.
     */
    private boolean documentEngage;
    private boolean navigationAdmissible;
    private boolean erreurVisible;
    private boolean repriseEnCours;
    /**
     * Last observed result of reseauDisponible, used to detect the available-to-lost transition.
     */
    private boolean reseauValide;
    /**
     * At most one notification permission request waits for the system dialog; a second one is
     * refused while this is set.
     */
    private AttentePermission permissionEnAttente;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars; the insets listener in creerInterface adds the
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        documents = new DocumentsProduction(this);
        telechargementsMessagerie = new TelechargementsMessagerieProduction(this);
        fichiers = new FichiersChoisisProduction(this);
        notifications = new NotificationsProduction(this);
        creerInterface();
        configurerWebView();
        // Without the message listener feature the page would have no bridge, so the activity
        // stops here with a close-only error screen and never loads the site or watches the
        // network.
        if (!pontDisponible) {
            afficherErreur(
                    "Mettez à jour Android System WebView ou Google Chrome pour utiliser les documents et notifications de cette version."
            );
            boutonReessayer.setText("Fermer");
            boutonReessayer.setOnClickListener(vue -> finish());
            return;
        }
        surveillerReseau();
        // Back first closes an open keyboard, then walks WebView history, and at the start of
        // history sends the task to the background instead of finishing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(web);
                if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(web);
                    if (controller != null) controller.hide(WindowInsetsCompat.Type.ime());
                    return;
                }
                if (web.canGoBack()) web.goBack();
                else moveTaskToBack(true);
            }
        });
        // A notification tap may carry a path on the site; otherwise the root is loaded, and
        // chargerInterne refuses any result the policy does not class as internal HTTPS.
        String chemin = NotificationsProduction.lireCheminNotification(getIntent());
        chargerInterne(ORIGINE + (chemin == null ? "/" : chemin));
    }

    private void creerInterface() {
        // The error layer is added after the WebView, so when visible it covers it with the same
        // background colour.
        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(Color.rgb(242, 245, 250));
        web = new WebView(this);
        racine.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ecranErreur = new LinearLayout(this);
        ecranErreur.setOrientation(LinearLayout.VERTICAL);
        ecranErreur.setGravity(Gravity.CENTER);
        ecranErreur.setPadding(dp(24), dp(24), dp(24), dp(24));
        ecranErreur.setBackgroundColor(Color.rgb(242, 245, 250));
        ecranErreur.setVisibility(View.GONE);
        TextView titre = new TextView(this);
        titre.setText("Offices Religieux");
        titre.setTextSize(22);
        titre.setTextColor(Color.rgb(21, 41, 70));
        titre.setGravity(Gravity.CENTER);
        ecranErreur.addView(titre);
        texteErreur = new TextView(this);
        texteErreur.setTextSize(16);
        texteErreur.setTextColor(Color.DKGRAY);
        texteErreur.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams paramsTexte = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsTexte.topMargin = dp(16);
        paramsTexte.bottomMargin = dp(20);
        ecranErreur.addView(texteErreur, paramsTexte);
        boutonReessayer = new Button(this);
        boutonReessayer.setText("Réessayer");
        boutonReessayer.setOnClickListener(vue -> reprendreManuellement());
        ecranErreur.addView(boutonReessayer);
        racine.addView(ecranErreur, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(racine);
        // Pads the root by system bars and cutout, using the larger of the bar and keyboard
        // bottoms; with a 48 px navigation bar and a 300 px keyboard the bottom padding is 300,
        // keeping the page above the keyboard. Returning CONSUMED stops children applying the
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(racine, (vue, insets) -> {
            Insets barres = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets clavier = insets.getInsets(WindowInsetsCompat.Type.ime());
            vue.setPadding(
                    barres.left,
                    barres.top,
                    barres.right,
                    Math.max(barres.bottom, clavier.bottom)
            );
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void configurerWebView() {
        WebSettings reglages = web.getSettings();
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        reglages.setAllowFileAccess(false);
        reglages.setAllowContentAccess(false);
        reglages.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        reglages.setSupportMultipleWindows(false);
        reglages.setJavaScriptCanOpenWindowsAutomatically(false);
        reglages.setMediaPlaybackRequiresUserGesture(true);
        // First-party cookies are kept for the site while third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Decides whether the bridge exists at all; onCreate, onNewIntent, engagerDocumentRendu
        // and onDestroy all branch on it.
        pontDisponible = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (pontDisponible) {
            // The listener is registered only for ORIGINE, so the WebView does not deliver
            // messages from frames of other origins to recevoirMessage.
            WebViewCompat.addWebMessageListener(
                    web,
                    NOM_PONT,
                    Collections.singleton(ORIGINE),
                    (vue, message, origine, principaleDocument, reponse) ->
                            recevoirMessage(message, origine, principaleDocument, reponse)
            );
        }
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView vue,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams parametres
            ) {
                // The generation is captured now so the file module can later check, through the
                // supplier, that the same page is still current when files come back.
                long numero = generation;
                if (!premierPlan || !documentCourant(numero)) {
                    // The callback is answered with null to cancel the chooser when backgrounded
                    // or on a stale page; returning true tells the WebView the request was
                    // handled.
                    try { callback.onReceiveValue(null); } catch (RuntimeException ignore) { /* ignoré */ }
                    return true;
                }
                return fichiers.ouvrir(
                        parametres,
                        callback,
                        () -> documentCourant(numero)
                );
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView vue, WebResourceRequest demande) {
                // An assistance link on the current engaged page opens the mail app and the
                // WebView load is cancelled.
                if (documentCourant(generation)
                        && politique.peutOuvrirAssistance(
                        demande.getUrl().toString(),
                        vue.getUrl(),
                        demande.isForMainFrame(),
                        demande.getMethod(),
                        demande.hasGesture(),
                        demande.isRedirect(),
                        premierPlan)) {
                    ouvrirAssistance();
                    return true;
                }
                var decision = politique.deciderNavigation(
                        demande.getUrl().toString(),
                        demande.isForMainFrame(),
                        demande.hasGesture()
                );
                // Internal HTTPS loads go ahead in the WebView; a fragment-only move within the
                // current engaged document keeps the bridge, while any other internal load
                // invalidates it and is reported to the recovery policy.
                if (decision == PolitiqueSecuriteWebViewProduction.Navigation.INTERNE_HTTPS) {
                    if (documentCourant(generation)
                            && politique.estNavigationFragment(
                            vue.getUrl(), demande.getUrl().toString(),
                            demande.getMethod(), demande.isRedirect())) return false;
                    invaliderPont();
                    reprise.navigationStarted(demande.getUrl().toString());
                    return false;
                }
                // External links the policy allows are handed to a browser; every other decision,
                // including these, cancels the load in the WebView.
                if (decision == PolitiqueSecuriteWebViewProduction.Navigation.EXTERNE_SANS_PONT) {
                    ouvrirNavigateur(demande.getUrl());
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView vue, String adresse, Bitmap icone) {
                // Repeated here because loads started by loadUrl, history or redirects may not
                // pass through shouldOverrideUrlLoading, and each new page must start with a fresh
                // generation.
                invaliderPont();
                reprise.navigationStarted(adresse);
                navigationAdmissible = politique.deciderNavigation(adresse, true, false)
                        == PolitiqueSecuriteWebViewProduction.Navigation.INTERNE_HTTPS;
                // A page that is not internal HTTPS is stopped and hidden behind the error screen,
                // and navigationAdmissible stays false so it can never be engaged.
                if (!navigationAdmissible) {
                    vue.stopLoading();
                    afficherErreur("Cette adresse n’est pas autorisée dans l’application.");
                }
            }

            @Override
            public void onPageCommitVisible(WebView vue, String adresse) {
                // First of two engagement paths; the second, in onPageFinished, waits for a visual
                // state callback.
                engagerDocumentRendu(vue, generation, adresse);
            }

            @Override
            public void onPageFinished(WebView vue, String adresse) {
                // Ignores callbacks from a WebView that is no longer the current one.
                if (vue != web) return;
                // A null ticket means the policy sees nothing to engage for this finish, for
                // example a stale generation or a destroyed activity.
                EngagementVisuelDocumentProduction.Ticket ticket = engagementVisuel.demander(
                        generation, adresse, vue.getUrl(), navigationAdmissible, detruit
                );
                if (ticket == null) return;
                try {
                    // The ticket generation doubles as the request id, so the callback can check
                    // it answers this request and not an earlier one.
                    vue.postVisualStateCallback(ticket.generation, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (requestId != ticket.generation || vue != web) return;
                            // Rechecks against the live generation and URL, since a navigation may
                            // have happened while the frame was being drawn.
                            if (engagementVisuel.confirmer(
                                    ticket, generation, vue.getUrl(), navigationAdmissible, detruit
                            )) {
                                engagerDocumentRendu(vue, ticket.generation, ticket.url);
                            }
                        }
                    });
                } catch (RuntimeException exception) {
                    // If the visual callback cannot be posted, the ticket is dropped and only
                    // onPageCommitVisible can engage the page.
                    engagementVisuel.invalider();
                }
            }

            @Override
            public void onReceivedError(
                    WebView vue,
                    WebResourceRequest demande,
                    WebResourceError erreur
            ) {
                // Subresource failures are ignored; only the main document failing replaces the
                // page with the error screen.
                if (demande.isForMainFrame() && !detruit) {
                    invaliderPont();
                    repriseEnCours = false;
                    int code = erreur.getErrorCode();
                    // Host lookup, connect, timeout and I/O errors count as network failures
                    // eligible for automatic recovery; any other code blocks automatic reloads and
                    // leaves only the manual button.
                    if (code != WebViewClient.ERROR_HOST_LOOKUP
                            && code != WebViewClient.ERROR_CONNECT
                            && code != WebViewClient.ERROR_TIMEOUT
                            && code != WebViewClient.ERROR_IO) {
                        reprise.blockAutomatic();
                        afficherErreur("Cette page n’a pas pu être chargée. Vous pouvez réessayer une page de consultation.");
                        return;
                    }
                    // Records the page that was visible and the failed URL and method so the
                    // policy can pick what to reopen once the network returns.
                    reprise.rememberVisibleRead(vue.getUrl());
                    reprise.networkFailure(demande.getUrl().toString(), demande.getMethod());
                    afficherErreur("La connexion est interrompue. La dernière page de consultation sera rouverte automatiquement lorsque le réseau sera disponible.");
                    programmerReprise();
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView vue,
                    WebResourceRequest demande,
                    WebResourceResponse reponse
            ) {
                // Any main-frame HTTP error status blocks automatic recovery, since retrying would
                // not change the server's answer.
                if (demande.isForMainFrame() && !detruit) {
                    invaliderPont();
                    repriseEnCours = false;
                    reprise.blockAutomatic();
                    afficherErreur("Le serveur n’a pas pu afficher cette page. Réessayez une page de consultation dans un instant.");
                }
            }

            @Override
            public void onReceivedSslError(
                    WebView vue,
                    SslErrorHandler gestionnaire,
                    SslError erreur
            ) {
                // Every certificate error cancels the load, whatever the frame, and the bridge is
                // invalidated with automatic recovery blocked.
                gestionnaire.cancel();
                invaliderPont();
                reprise.blockAutomatic();
                repriseEnCours = false;
                afficherErreur("La connexion sécurisée n’a pas pu être vérifiée. Aucun échange n’a été autorisé.");
            }
        });
    }

    private void recevoirMessage(
            WebMessageCompat message,
            Uri origine,
            boolean principaleDocument,
            JavaScriptReplyProxy reponse
    ) {
        // Messages are dropped while the error screen shows, from subframes, or without an origin.
        if (detruit || erreurVisible || !principaleDocument || origine == null) return;
        // The origin is accepted with or without the explicit default HTTPS port 443.
        if (!ORIGINE.equals(origine.toString()) && !"https://publication.example:443".equals(origine.toString())) return;
        final String donnees;
        try {
            donnees = message.getData();
        } catch (RuntimeException exception) {
            return;
        }
        // Rejects null payloads and payloads whose character count exceeds the policy limit before
        // any decoding work is queued.
        if (donnees == null || donnees.length() > PolitiqueSecuriteWebViewProduction.MAX_MESSAGE_UTF8_OCTETS) return;
        // Generation captured at arrival so that a navigation during decoding leaves this call
        // stale when it reaches traiterCommande.
        long numero = generation;
        String origineMessage = origine.toString();
        try {
            // JSON decoding runs on the worker thread; malformed messages are dropped without any
            // reply, and decoded commands go back to the main thread, which owns every state
            // field.
            decodeur.execute(() -> {
                TransportJsonProduction.Commande commande;
                try {
                    commande = TransportJsonProduction.decodeMessage(donnees);
                } catch (IllegalArgumentException exception) {
                    return;
                }
                principal.post(() -> traiterCommande(commande, numero, origineMessage, reponse));
            });
        } catch (RejectedExecutionException exception) {
            return;
        }
    }

    private void traiterCommande(
            TransportJsonProduction.Commande commande,
            long numero,
            String origineMessage,
            JavaScriptReplyProxy reponse
    ) {
        if (detruit) return;
        final PolitiqueSecuriteWebViewProduction.AppelAutorise permis;
        try {
            // The policy checks the call against the generation captured at arrival and the
            // current URL; a refusal is answered with APPEL_REFUSE only if that page is still the
            // current engaged one.
            permis = politique.autoriserAppel(
                    numero,
                    origineMessage,
                    true,
                    web.getUrl(),
                    commande.message()
            );
        } catch (IllegalArgumentException exception) {
            if (documentCourant(numero)) envoyerBrut(reponse, TransportJsonProduction.reponseErreur(commande.id(), "APPEL_REFUSE"));
            return;
        }
        // If the page is no longer valid, the permit is released without any reply to the page.
        if (!autorise(permis)) {
            politique.terminerAppel(permis);
            return;
        }
        // Fires if no reply came in time: the page gets DELAI_DEPASSE and the matching save or
        // download is cancelled in the native module.
        Runnable echeance = () -> {
            echouer(commande, permis, reponse, "DELAI_DEPASSE");
            if ("document.enregistrer".equals(commande.commande())) {
                documents.annulerOperations();
            }
            if ("document.telecharger".equals(commande.commande())) {
                telechargementsMessagerie.annuler();
            }
        };
        echeances.put(permis, echeance);
        // Timeouts per command: downloads 5 minutes (300000 ms), saving and permission requests 90
        // s, notification registration 20 s, everything else 15 s.
        long delai = "document.telecharger".equals(commande.commande())
                ? 5 * 60_000L
                : "document.enregistrer".equals(commande.commande())
                || "notifications.autoriser".equals(commande.commande())
                ? 90_000L
                : "notifications.inscrire".equals(commande.commande())
                ? 20_000L
                : 15_000L;
        principal.postDelayed(echeance, delai);
        Map<String, Object> charge = commande.charge();
        try {
            // Every branch must end in repondre or echouer, directly or through a callback,
            // because only those cancel the timeout and release the permit.
            switch (commande.commande()) {
                case "notifications.etat" -> repondre(
                        commande,
                        permis,
                        reponse,
                        aplatir(notifications.etatPermission(this))
                );
                // The supplier lets the notifications module recheck, when it finishes, that the
                // call is still allowed.
                case "notifications.inscrire" -> notifications.inscrire(
                        callback(commande, permis, reponse),
                        () -> autorise(permis)
                );
                case "notifications.desinscrire" -> notifications.desinscrire(
                        new NotificationsProduction.Callback() {
                            @Override public void succes(JSONObject resultat) {
                                repondre(commande, permis, reponse, resultat("desinscrit", true));
                            }
                            @Override public void echec(String code) {
                                echouer(commande, permis, reponse, "NOTIFICATIONS_INDISPONIBLES");
                            }
                        }
                );
                // Payload values are cast directly; a value of the wrong type throws
                // ClassCastException, which the catch below turns into
                // OPERATION_NATIVE_IMPOSSIBLE.
                case "notifications.tester" -> {
                    notifications.tester(
                            (String) charge.get("titre"),
                            (String) charge.get("texte"),
                            (String) charge.get("affichage"),
                            (Boolean) charge.get("sonore"),
                            (String) charge.get("son")
                    );
                    repondre(commande, permis, reponse, resultat("affiche", true));
                }
                case "document.enregistrer" -> documents.enregistrer(
                        (String) charge.get("base64"),
                        (String) charge.get("nomFichier"),
                        (String) charge.get("mime"),
                        () -> autorise(permis),
                        new DocumentsProduction.Retour() {
                            @Override public void succes(
                                    boolean termine,
                                    boolean ouvertureLancee,
                                    String emplacement
                            ) {
                                repondre(commande, permis, reponse, resultat(
                                        "enregistre", termine,
                                        "ouvert", ouvertureLancee,
                                        "emplacement", emplacement
                                ));
                            }
                            @Override public void echec(String code, String messageLisible) {
                                echouer(commande, permis, reponse, "DOCUMENT_NON_ENREGISTRE");
                            }
                        }
                );
                // A missing indexPiece makes intValue throw NullPointerException, which is caught
                // the same way.
                case "document.telecharger" -> telechargementsMessagerie.telecharger(
                        (String) charge.get("source"),
                        (String) charge.get("messageId"),
                        ((Number) charge.get("indexPiece")).intValue(),
                        () -> autorise(permis),
                        new DocumentsProduction.Retour() {
                            @Override public void succes(
                                    boolean termine,
                                    boolean ouvertureLancee,
                                    String emplacement
                            ) {
                                repondre(commande, permis, reponse, resultat(
                                        "enregistre", termine,
                                        "ouvert", ouvertureLancee,
                                        "emplacement", emplacement
                                ));
                            }
                            // Unlike document saving, which always reports
                            // DOCUMENT_NON_ENREGISTRE, download failures forward the module's own
                            // code to the page.
                            @Override public void echec(String code, String messageLisible) {
                                echouer(commande, permis, reponse, code);
                            }
                        }
                );
                case "notifications.autoriser" -> {
                    // Only Android 13 and later need the runtime POST_NOTIFICATIONS permission;
                    // there, without it, the call is parked and answered from
                    // onRequestPermissionsResult, otherwise the current state is returned at once.
                    if (permissionEnAttente != null) {
                        echouer(commande, permis, reponse, "PERMISSION_DEJA_EN_COURS");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissionEnAttente = new AttentePermission(commande, permis, reponse);
                        notifications.demanderPermission(this, PERMISSION_NOTIFICATIONS);
                    } else repondre(
                            commande,
                            permis,
                            reponse,
                            aplatir(notifications.etatPermission(this))
                    );
                }
                default -> echouer(commande, permis, reponse, "COMMANDE_INCONNUE");
            }
        } catch (RuntimeException exception) {
            // Clears the parked request only if it belongs to this failing call, so another call's
            // pending request is not lost.
            if (permissionEnAttente != null && permissionEnAttente.permis == permis) permissionEnAttente = null;
            echouer(commande, permis, reponse, "OPERATION_NATIVE_IMPOSSIBLE");
        }
    }

    /**
     * Adapts notification results to bridge replies: success is flattened to simple values, and
     * every failure code becomes NOTIFICATIONS_INDISPONIBLES.
     */
    private NotificationsProduction.Callback callback(
            TransportJsonProduction.Commande commande,
            PolitiqueSecuriteWebViewProduction.AppelAutorise permis,
            JavaScriptReplyProxy reponse
    ) {
        return new NotificationsProduction.Callback() {
            @Override public void succes(JSONObject resultat) {
                repondre(commande, permis, reponse, aplatir(resultat));
            }
            @Override public void echec(String code) {
                echouer(commande, permis, reponse, "NOTIFICATIONS_INDISPONIBLES");
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(
            int code,
            @NonNull String[] permissions,
            @NonNull int[] resultats
    ) {
        super.onRequestPermissionsResult(code, permissions, resultats);
        // Results for other request codes are left to the superclass.
        if (code != PERMISSION_NOTIFICATIONS) return;
        AttentePermission attente = permissionEnAttente;
        // Cleared before replying so a new permission request can start even if the reply throws;
        // the answer is the module's reading of the permission state, not the raw results array.
        permissionEnAttente = null;
        if (attente != null) repondre(
                attente.commande,
                attente.permis,
                attente.reponse,
                aplatir(notifications.etatPermission(this))
        );
    }

    private boolean autorise(PolitiqueSecuriteWebViewProduction.AppelAutorise permis) {
        // Checked again before every reply, because the page may have navigated or shown an error
        // since the call was authorised.
        return !detruit && !erreurVisible && politique.estToujoursAutorise(permis, web.getUrl());
    }

    private boolean documentCourant(long numero) {
        // True only for the live generation of an engaged page, with no error screen and a current
        // URL the policy still classes as internal HTTPS.
        return !detruit
                && documentEngage
                && !erreurVisible
                && numero == generation
                && politique.deciderNavigation(web.getUrl(), true, false)
                == PolitiqueSecuriteWebViewProduction.Navigation.INTERNE_HTTPS;
    }

    private void engagerDocumentRendu(WebView vue, long generationDocument, String adresse) {
        // Engages only when the WebView, generation and URL are all unchanged and the policy
        // accepts this document for the generation.
        if (detruit
                || vue != web
                || !navigationAdmissible
                || generationDocument != generation
                || adresse == null
                || !adresse.equals(vue.getUrl())
                || !politique.engagerDocument(generationDocument, adresse)) {
            return;
        }
        documentEngage = true;
        // A committed page ends any recovery attempt and tells the recovery policy which page is
        // now shown.
        repriseEnCours = false;
        reprise.pageCommitted(adresse);
        masquerErreur();
        // Announces the bridge to the page; the ready flag makes the event fire at most once per
        // document, since a new document starts with fresh globals.
        if (pontDisponible) {
            vue.evaluateJavascript(
                    "window.__OFFICES_RELIGIEUX_MEDIA__={version:2};"
                            + "if(window.__OFFICES_RELIGIEUX_NATIVE_READY__!==true){"
                            + "window.__OFFICES_RELIGIEUX_NATIVE_READY__=true;"
                            + "window.dispatchEvent(new Event('offices-religieux-native-ready'));}",
                    null
            );
        }
    }

    private void repondre(
            TransportJsonProduction.Commande commande,
            PolitiqueSecuriteWebViewProduction.AppelAutorise permis,
            JavaScriptReplyProxy reponse,
            Map<String, ?> resultat
    ) {
        try {
            // The reply is skipped if the call is no longer authorised, but the finally block
            // always releases the permit and cancels its timeout, even if building the reply
            // throws.
            if (autorise(permis)) {
                envoyerBrut(reponse, TransportJsonProduction.reponseSucces(commande, resultat));
            }
        } finally {
            terminer(permis);
        }
    }

    private void echouer(
            TransportJsonProduction.Commande commande,
            PolitiqueSecuriteWebViewProduction.AppelAutorise permis,
            JavaScriptReplyProxy reponse,
            String code
    ) {
        try {
            // Same rule as repondre: send only while authorised, always release.
            if (autorise(permis)) {
                envoyerBrut(reponse, TransportJsonProduction.reponseErreur(commande.id(), code));
            }
        } finally {
            terminer(permis);
        }
    }

    private void terminer(PolitiqueSecuriteWebViewProduction.AppelAutorise permis) {
        // Removing the map entry first makes a second release of the same permit find no timeout
        // to cancel.
        Runnable echeance = echeances.remove(permis);
        if (echeance != null) principal.removeCallbacks(echeance);
        politique.terminerAppel(permis);
    }

    private void envoyerBrut(JavaScriptReplyProxy reponse, String contenu) {
        // Posting can fail once the page or proxy is gone; the reply is then simply lost.
        try { reponse.postMessage(contenu); } catch (RuntimeException ignore) { /* ignoré */ }
    }

    /**
     * Resets every per-page flag and moves to a new generation, so permits, tickets and callbacks
     * from the old page no longer match.
     */
    private void invaliderPont() {
        navigationAdmissible = false;
        documentEngage = false;
        engagementVisuel.invalider();
        generation = politique.commencerNavigation();
        // Timeouts are removed without running, so calls still in flight get no reply, and queued
        // but undecoded messages are discarded.
        for (Runnable echeance : echeances.values()) principal.removeCallbacks(echeance);
        echeances.clear();
        decodeur.getQueue().clear();
        // Native work started for the old page is cancelled; the null checks cover calls made
        // before the modules are built.
        if (documents != null) documents.annulerOperations();
        if (telechargementsMessagerie != null) telechargementsMessagerie.annuler();
        if (fichiers != null) fichiers.annuler();
        if (notifications != null) notifications.annulerInscriptionEnCours();
    }

    private void chargerInterne(String adresse) {
        // Loads anything other than internal HTTPS are refused silently, and the bridge is
        // invalidated before the new load starts.
        if (detruit || politique.deciderNavigation(adresse, true, false)
                != PolitiqueSecuriteWebViewProduction.Navigation.INTERNE_HTTPS) return;
        invaliderPont();
        web.stopLoading();
        web.loadUrl(adresse);
    }

    private void ouvrirNavigateur(Uri adresse) {
        try {
            // The BROWSABLE category limits the intent to activities that accept links from a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, adresse)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "Aucun navigateur disponible.", Toast.LENGTH_SHORT).show();
        }
    }

    private void ouvrirAssistance() {
        // Opens the mail app on the support address; if none exists or the start is refused, a
        // long toast shows the address instead.
        try {
            startActivity(new Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:contact@publication.example")
            ));
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(
                    this,
                    "Impossible d’ouvrir la messagerie. Contact : contact@publication.example. Vous pouvez copier l’adresse depuis la page d’assistance.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void surveillerReseau() {
        // A missing connectivity service leaves recovery to the manual button only.
        connectivite = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivite == null) return;
        // Gaining, losing or changing the default network all lead to the same full re-evaluation
        // in reseauChange.
        surveillanceReseau = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network reseau) { reseauChange(); }
            @Override public void onLost(Network reseau) { reseauChange(); }
            @Override
            public void onCapabilitiesChanged(Network reseau, NetworkCapabilities capacites) {
                reseauChange();
            }
        };
        try {
            connectivite.registerDefaultNetworkCallback(surveillanceReseau);
        } catch (RuntimeException exception) {
            // If registration fails, the reference is cleared so onDestroy does not try to
            // unregister it.
            surveillanceReseau = null;
        }
    }

    private boolean reseauDisponible() {
        if (connectivite == null) return false;
        try {
            Network reseau = connectivite.getActiveNetwork();
            NetworkCapabilities capacites = reseau == null
                    ? null
                    : connectivite.getNetworkCapabilities(reseau);
            // Requires both INTERNET and VALIDATED, so a network that is connected but not
            // validated counts as unavailable.
            return capacites != null
                    && capacites.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capacites.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private void reseauChange() {
        // Network callbacks do not arrive on the main thread, so the check is posted there, where
        // the recovery state is kept.
        principal.post(() -> {
            if (detruit) return;
            boolean disponible = reseauDisponible();
            // Only the change from valid to lost is reported, together with the page shown at that
            // moment.
            if (reseauValide && !disponible) reprise.networkLost(web.getUrl());
            reseauValide = disponible;
            if (disponible) programmerReprise();
            else principal.removeCallbacks(essayerReprise);
        });
    }

    private void programmerReprise() {
        principal.removeCallbacks(essayerReprise);
        // No retry is scheduled while one is already loading.
        if (detruit || repriseEnCours) return;
        long delai = reprise.automaticDelay(
                SystemClock.elapsedRealtime(),
                reseauValide,
                premierPlan,
                erreurVisible
        );
        // A negative delay from the policy means no automatic retry should happen now.
        if (delai >= 0) principal.postDelayed(essayerReprise, delai);
    }

    private void reprendreAutomatiquement() {
        if (detruit || repriseEnCours) return;
        // A null target means the policy found nothing to reopen at this time.
        String adresse = reprise.automaticTarget(
                SystemClock.elapsedRealtime(),
                reseauValide,
                premierPlan,
                erreurVisible
        );
        if (adresse != null) chargerReprise(adresse);
    }

    private void reprendreManuellement() {
        if (detruit || repriseEnCours) return;
        // Used by the retry button; unlike the automatic path it does not pass the network state
        // to the policy.
        String adresse = reprise.manualTarget(
                SystemClock.elapsedRealtime(),
                premierPlan,
                erreurVisible
        );
        if (adresse != null) chargerReprise(adresse);
    }

    private void chargerReprise(String adresse) {
        // The flag and the disabled button prevent a second retry until the load commits or fails,
        // which clears the flag; afficherErreur re-enables the button.
        repriseEnCours = true;
        principal.removeCallbacks(essayerReprise);
        boutonReessayer.setEnabled(false);
        chargerInterne(adresse);
    }

    private void afficherErreur(String message) {
        erreurVisible = true;
        texteErreur.setText(message);
        boutonReessayer.setEnabled(true);
        // INVISIBLE rather than GONE keeps the WebView laid out while the overlay shows.
        web.setVisibility(View.INVISIBLE);
        ecranErreur.setVisibility(View.VISIBLE);
    }

    private void masquerErreur() {
        erreurVisible = false;
        ecranErreur.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
    }

    private int dp(int valeur) {
        return Math.round(valeur * getResources().getDisplayMetrics().density);
    }

    /**
     * Pairs alternate key and value, so resultat("affiche", true) gives {affiche=true}; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> resultat(Object... valeurs) {
        Map<String, Object> carte = new LinkedHashMap<>();
        for (int indice = 0; indice < valeurs.length; indice += 2) {
            carte.put((String) valeurs[indice], valeurs[indice + 1]);
        }
        return carte;
    }

    /**
     * Keeps only String, Boolean, Integer and Long values; {"etat":"accorde","n":2,"x":1.5}
     * becomes {etat=accorde, n=2}, dropping the double, nested objects and JSON nulls.
     */
    private static Map<String, Object> aplatir(JSONObject objet) {
        Map<String, Object> carte = new LinkedHashMap<>();
        Iterator<String> cles = objet.keys();
        while (cles.hasNext()) {
            String cle = cles.next();
            Object valeur = objet.opt(cle);
            if (valeur instanceof String || valeur instanceof Boolean || valeur instanceof Integer || valeur instanceof Long) {
                carte.put(cle, valeur);
            }
        }
        return carte;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String chemin = NotificationsProduction.lireCheminNotification(intent);
        // Without the bridge the close-only screen stays.
        if (chemin != null && pontDisponible) {
            // Automatic recovery is blocked so that it cannot replace the page the notification
            // asked for.
            reprise.blockAutomatic();
            masquerErreur();
            chargerInterne(ORIGINE + chemin);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground records the visible page and re-evaluates the network,
        // which can schedule a pending retry.
        premierPlan = true;
        if (web != null) {
            web.onResume();
            reprise.rememberVisibleRead(web.getUrl());
            reseauChange();
        }
    }

    @Override
    protected void onPause() {
        premierPlan = false;
        // No automatic retry runs while in the background, and cookies are written to persistent
        // storage before the app may be killed.
        principal.removeCallbacks(essayerReprise);
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks and posted tasks that still arrive return early.
        detruit = true;
        premierPlan = false;
        invaliderPont();
        // Removes every pending task on the main handler, including timeouts and retries;
        // shutdownNow also interrupts a decode in progress.
        principal.removeCallbacksAndMessages(null);
        decodeur.shutdownNow();
        if (connectivite != null && surveillanceReseau != null) {
            try { connectivite.unregisterNetworkCallback(surveillanceReseau); }
            catch (RuntimeException ignore) { /* ignoré */ }
        }
        if (documents != null) documents.fermer();
        if (telechargementsMessagerie != null) telechargementsMessagerie.fermer();
        if (fichiers != null) fichiers.fermer();
        if (web != null) {
            if (pontDisponible) WebViewCompat.removeWebMessageListener(web, NOM_PONT);
            web.stopLoading();
            web.setWebChromeClient(null);
            // A plain client replaces this one so late WebView callbacks no longer reach the
            // activity before the view is detached and destroyed.
            web.setWebViewClient(new WebViewClient());
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Holds what onRequestPermissionsResult needs to answer the waiting call after the system
     * dialog closes.
     */
    private static final class AttentePermission {
        final TransportJsonProduction.Commande commande;
        final PolitiqueSecuriteWebViewProduction.AppelAutorise permis;
        final JavaScriptReplyProxy reponse;

        AttentePermission(
                TransportJsonProduction.Commande commande,
                PolitiqueSecuriteWebViewProduction.AppelAutorise permis,
                JavaScriptReplyProxy reponse
        ) {
            this.commande = commande;
            this.permis = permis;
            this.reponse = reponse;
        }
    }
}
