/*
 * Drives PublicationActivity under Robolectric and stands in for the WebView's own callbacks.
 * demarrer builds the activity, and the constructor then finds the WebView and the error screen by
 * their position in the layout. engager, naviguer and poster replay what a page would trigger:
 * page start and commit, a link passed through shouldOverrideUrlLoading, and a bridge message.
 * message, reponseSucces and reponseErreur build the exact JSON strings that tests send and
 * compare, and attendre pumps the main looper until a condition holds.
 */
package com.obnonia.app.publication;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.obnonia.remplacement.OmbreWebViewCompat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The app started as the launcher starts it, with the run playing the WebView's part. */
final class Scene {
    final ActivityController<PublicationActivity> controleur;
    final PublicationActivity activite;
    final WebView web;
    final ViewGroup ecranErreur;

    Scene(ActivityController<PublicationActivity> controleur) {
        this.controleur = controleur;
        activite = controleur.get();
        // The layout is read by position: the content view's first child is the root, its child 0
        // must be the WebView and its child 1 the error screen, so reordering the activity's
        // layout breaks these casts.
        ViewGroup racine = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) racine.getChildAt(0);
        ecranErreur = (ViewGroup) racine.getChildAt(1);
    }

    static Scene demarrer() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // WebView and its client exist when the constructor reads them.
        return new Scene(Robolectric.buildActivity(PublicationActivity.class).setup());
    }

    WebViewClient client() {
        // This is the client the activity set on the WebView, read through its shadow; every
        // replayed callback goes to it.
        return shadowOf(web).getWebViewClient();
    }

    /** The WebView starts and commits the page at its current URL. */
    Scene engager() {
        client().onPageStarted(web, web.getUrl(), null);
        client().onPageCommitVisible(web, web.getUrl());
        return this;
    }

    /** A link in the page: the app's decision, then the load when the app lets it through. */
    boolean naviguer(String url, boolean geste) {
        // The request is a main-frame GET that is not a redirect, with the given gesture flag;
        // true means the app handled the link itself, so no load follows.
        boolean bloquee = client().shouldOverrideUrlLoading(web, demande(url, true, geste, "GET", false));
        if (!bloquee) web.loadUrl(url);
        return bloquee;
    }

    OmbreWebViewCompat.Page poster(String json) {
        return OmbreWebViewCompat.poster(web, "ObnoNiaNative", json);
    }

    /** Posts a command and waits for its answer (null when none came in 5 s). */
    String commande(String id, String commande, String charge) {
        OmbreWebViewCompat.Page page = poster(message(id, commande, charge));
        // A null page gives null here without waiting.
        return page == null ? null : page.attendre(5_000);
    }

    /** A bridge command as the page sends it. */
    static String message(String id, String commande, String charge) {
        // charge is spliced in unquoted, so callers pass raw JSON such as {}; id and commande go
        // between quotes exactly as given.
        return "{\"version\":1,\"id\":\"" + id + "\",\"commande\":\"" + commande + "\",\"charge\":" + charge + "}";
    }

    boolean erreurVisible() {
        return ecranErreur.getVisibility() == View.VISIBLE;
    }

    String texteErreur() {
        return ((TextView) ecranErreur.getChildAt(1)).getText().toString();
    }

    Button bouton() {
        return (Button) ecranErreur.getChildAt(2);
    }

    static void attendre(BooleanSupplier condition) {
        // The deadline is 10 s. On timeout the method returns without failing, and the caller's
        // next assertion reports the problem.
        long fin = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
            // Each pass runs the tasks posted to the main looper, then sleeps 5 ms so that work on
            // other threads, such as a portal download, can progress.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                // An interrupt turns into a test failure instead of ending the wait early.
                throw new AssertionError(exception);
            }
        }
    }

    static String reponseSucces(String id, String resultat) {
        // Tests compare these strings with the app's replies using assertEquals, so key order
        // counts: version, id, ok, then resultat or erreur.
        return "{\"version\":1,\"id\":\"" + id + "\",\"ok\":true,\"resultat\":" + resultat + "}";
    }

    static String reponseErreur(String id, String code) {
        return "{\"version\":1,\"id\":\"" + id + "\",\"ok\":false,\"erreur\":{\"code\":\"" + code + "\"}}";
    }

    static WebResourceRequest demande(String url, boolean principal, boolean geste, String methode,
                                      boolean redirection) {
        // Every header map is empty; only the URL, frame, redirect flag, gesture and method vary
        // between requests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return redirection; }
            @Override public boolean hasGesture() { return geste; }
            @Override public String getMethod() { return methode; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
