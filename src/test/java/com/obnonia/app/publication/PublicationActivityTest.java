/*
 * Robolectric tests of the publication activity through a Scene that starts it and drives its
 * WebView client. They cover startup padding, the update screen shown when the bridge feature is
 * missing, and when the bridge opens and closes across page commits and navigations. They also
 * cover how external, support and blocked links are routed, and the error screens for refused
 * addresses, network loss, HTTP and certificate errors. Back handling is checked last. A
 * scene.commande returning null means the bridge gave no answer.
 */
package com.obnonia.app.publication;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obnonia.remplacement.OmbreWebViewCompat;
import com.obnonia.remplacement.OmbreWebViewFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicationActivityTest {
    private static final String ETAT = "notifications.etat";

    @Test
    public void demarrageChargeLaRacineEtRembourreSousLesBarresEtLeClavier() {
        Scene scene = Scene.demarrer();
        assertEquals("https://publication.example/", shadowOf(scene.web).getLastLoadedUrl());
        // Once started, the WebView listens for web messages under the name ObnoNiaNative.
        assertTrue(OmbreWebViewCompat.ecoute(scene.web, "ObnoNiaNative"));
        View racine = (View) scene.web.getParent();
        // The bars give top 24 and bottom 48, the keyboard bottom 900; the expected bottom padding
        // of 900 shows that the keyboard inset, not the bar's 48, sets the bottom.
        ViewCompat.dispatchApplyWindowInsets(racine, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .build());
        assertEquals(24, racine.getPaddingTop());
        assertEquals(900, racine.getPaddingBottom());
    }

    @Test
    public void sansWebMessageListenerEcranDeMiseAJourQuiFerme() {
        // With the feature off, nothing is loaded and an update screen with a closing button is
        // shown; the finally turns it back on so later tests start with it available.
        OmbreWebViewFeature.definirPont(false);
        try {
            Scene scene = Scene.demarrer();
            assertNull(shadowOf(scene.web).getLastLoadedUrl());
            assertTrue(scene.texteErreur().startsWith("Mettez à jour Android System WebView"));
            assertEquals("Fermer", scene.bouton().getText().toString());
            scene.bouton().performClick();
            assertTrue(scene.activite.isFinishing());
        } finally {
            OmbreWebViewFeature.definirPont(true);
        }
    }

    @Test
    public void pageEngageeOuvreLePontEtEvalueLeScriptPret() {
        Scene scene = Scene.demarrer();
        // Started but not committed: the bridge stays shut and says nothing.
        scene.client().onPageStarted(scene.web, scene.web.getUrl(), null);
        assertNull(scene.poster(Scene.message("a", ETAT, "{}")).attendre(300));
        // Committing the page opens the bridge and evaluates the ready script, after which
        // commands get answers.
        scene.client().onPageCommitVisible(scene.web, scene.web.getUrl());
        assertTrue(shadowOf(scene.web).getLastEvaluatedJavascript().contains("offices-religieux-native-ready"));
        assertEquals(Scene.reponseSucces("b", "{\"display\":\"prompt\",\"receive\":\"prompt\"}"),
                scene.commande("b", ETAT, "{}"));
    }

    @Test
    public void fragmentGardeLePontEtAutreNavigationLeFerme() {
        Scene scene = Scene.demarrer().engager();
        // A fragment change on the same page is let through (false) and keeps the bridge open, as
        // the next command shows.
        assertFalse(scene.naviguer("https://publication.example/#haut", true));
        assertTrue(scene.commande("a", ETAT, "{}").contains("\"ok\":true"));
        OmbreWebViewCompat.Page page = scene.poster(Scene.message("b", ETAT, "{}"));
        // The page leaves before the call is handled: the stale call gets no answer.
        assertFalse(scene.naviguer("https://publication.example:443/compte", false));
        assertNull(page.attendre(300));
        assertNull(scene.commande("c", ETAT, "{}"));
        scene.engager();
        assertTrue(scene.commande("d", ETAT, "{}").contains("\"ok\":true"));
    }

    @Test
    public void lienExterneTouchePartAuNavigateurEtLeResteEstBloque() {
        Scene scene = Scene.demarrer().engager();
        // A tapped external web link is handled by the app (true) and leaves as a browsable VIEW
        // intent.
        assertTrue(scene.naviguer("https://ailleurs.example/page", true));
        Intent navigateur = shadowOf(scene.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigateur.getAction());
        assertEquals("https://ailleurs.example/page", navigateur.getDataString());
        assertTrue(navigateur.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without a tap, or with another scheme, nothing opens and the page stays.
        assertTrue(scene.naviguer("https://ailleurs.example/page", false));
        assertTrue(scene.naviguer("intent://publication.example/#Intent;end", true));
        assertTrue(scene.naviguer("http://publication.example/", false));
        assertNull(shadowOf(scene.activite).getNextStartedActivity());
        assertEquals("https://publication.example/", scene.web.getUrl());
        // With checkActivities on, no activity resolves, so the tapped link falls back to the
        // toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(scene.naviguer("https://ailleurs.example/page", true));
        assertEquals("Aucun navigateur disponible.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageSurAdresseRefuseeAfficheLeRefus() {
        Scene scene = Scene.demarrer();
        // A page starting on an address outside the allowed host shows the refusal screen at once.
        scene.client().onPageStarted(scene.web, "https://ailleurs.example/", null);
        assertTrue(scene.erreurVisible());
        assertEquals("Cette adresse n’est pas autorisée dans l’application.", scene.texteErreur());
    }

    @Test
    public void lienAssistanceOuvreLaMessagerie() {
        Scene scene = Scene.demarrer().engager();
        String mail = "mailto:contact@publication.example";
        // Only a tapped support link starts SENDTO; untapped it is refused, and with no resolving
        // activity a toast reports that mail cannot open.
        assertTrue(scene.naviguer(mail, true));
        Intent messagerie = shadowOf(scene.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, messagerie.getAction());
        assertEquals(mail, messagerie.getDataString());
        // Not tapped: refused like any other address.
        assertTrue(scene.naviguer(mail, false));
        assertNull(shadowOf(scene.activite).getNextStartedActivity());
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(scene.naviguer(mail, true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossible d’ouvrir la messagerie."));
    }

    @Test
    public void coupureReseauPuisRetourRouvreLaDernierePageLue() {
        Scene scene = Scene.demarrer().engager();
        scene.naviguer("https://publication.example/compte", true);
        scene.engager();
        ConnectivityManager connectivite = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network reseau = connectivite.getActiveNetwork();
        // Takes the network down before navigating, so the host-lookup error below shows the
        // connection screen with its button enabled.
        definirReseau(connectivite, reseau, false);
        scene.naviguer("https://publication.example/compte/offices", true);
        scene.client().onPageStarted(scene.web, scene.web.getUrl(), null);
        scene.client().onReceivedError(scene.web,
                Scene.demande("https://publication.example/compte/offices", true, false, "GET", false),
                erreur(WebViewClient.ERROR_HOST_LOOKUP));
        assertTrue(scene.texteErreur().startsWith("La connexion est interrompue."));
        assertTrue(scene.bouton().isEnabled());
        definirReseau(connectivite, reseau, true);
        // Runs the work posted by the availability callback, which reloads the last internal page.
        ShadowLooper.idleMainLooper();
        // Reopened by the resume, which holds the button until the page commits.
        assertFalse(scene.bouton().isEnabled());
        assertEquals("https://publication.example/compte/offices", shadowOf(scene.web).getLastLoadedUrl());
        scene.engager();
        assertFalse(scene.erreurVisible());
    }

    @Test
    public void erreursHttpEtCertificatAffichentLeurEcranEtReessayerRecharge() {
        Scene scene = Scene.demarrer().engager();
        // A main-frame HTTP error shows the server screen; no response object is needed for that.
        scene.client().onReceivedHttpError(scene.web,
                Scene.demande("https://publication.example/compte", true, false, "GET", false), null);
        assertTrue(scene.texteErreur().startsWith("Le serveur n’a pas pu afficher cette page."));
        boolean[] annule = {false};
        // The SSL error is cancelled, never proceeded, and replaces the screen with the
        // certificate one; the bridge then answers nothing.
        scene.client().onReceivedSslError(scene.web, new SslErrorHandler() {
            @Override public void cancel() { annule[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://publication.example/"));
        assertTrue(annule[0]);
        assertTrue(scene.texteErreur().startsWith("La connexion sécurisée n’a pas pu être vérifiée."));
        assertNull(scene.commande("a", ETAT, "{}"));
        // Marks the last load, so the button's reload shows.
        scene.web.loadUrl("about:blank");
        // The retry button reloads the root and stays disabled until a commit.
        scene.bouton().performClick();
        assertEquals("https://publication.example/", shadowOf(scene.web).getLastLoadedUrl());
        assertFalse(scene.bouton().isEnabled());
    }

    @Test
    public void retourRemonteLHistoriquePuisPasseEnArrierePlan() {
        Scene scene = Scene.demarrer().engager();
        // With no history, back moves the task to the background instead of finishing the
        // activity.
        scene.activite.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(scene.activite).isTaskMovedToBack());
        assertFalse(scene.activite.isFinishing());
        scene.naviguer("https://publication.example/compte", true);
        shadowOf(scene.web).pushEntryToHistory("https://publication.example/");
        shadowOf(scene.web).pushEntryToHistory("https://publication.example/compte");
        // With two history entries, back goes back once in the WebView instead of leaving.
        scene.activite.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(scene.web).getGoBackInvocations());
    }

    /**
     * A valid network gets INTERNET and VALIDATED, an invalid one an empty capability set. Each
     * registered callback is then told available or lost, and the main looper is drained so the
     * activity's reactions finish before returning.
     */
    private static void definirReseau(ConnectivityManager connectivite, Network reseau, boolean valide) {
        NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
        if (valide) {
            shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivite).setNetworkCapabilities(reseau, capacites);
        for (ConnectivityManager.NetworkCallback rappel : shadowOf(connectivite).getNetworkCallbacks()) {
            if (valide) rappel.onAvailable(reseau);
            else rappel.onLost(reseau);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the error code matters to the activity's choice of screen; the description is a fixed
     * placeholder.
     */
    private static WebResourceError erreur(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "erreur"; }
        };
    }
}
