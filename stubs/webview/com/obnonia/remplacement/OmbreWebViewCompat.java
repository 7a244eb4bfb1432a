// Stand-in for the Android System WebView provider (see README), with OmbreWebViewFeature:
// keeps the web message listeners a WebView registers and lets a run post a message as the
// page at the WebView's current URL would, then read what the app posts back.
package com.obnonia.remplacement;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebViewCompat.class)
public class OmbreWebViewCompat {
    private static final Map<WebView, Map<String, Ecouteur>> ECOUTEURS = new WeakHashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView vue, String nom, Set<String> origines,
                                                WebViewCompat.WebMessageListener ecouteur) {
        ECOUTEURS.computeIfAbsent(vue, cle -> new HashMap<>())
                .put(nom, new Ecouteur(new HashSet<>(origines), ecouteur));
    }

    @Implementation
    protected static void removeWebMessageListener(WebView vue, String nom) {
        Map<String, Ecouteur> noms = ECOUTEURS.get(vue);
        if (noms != null) noms.remove(nom);
    }

    public static boolean ecoute(WebView vue, String nom) {
        Map<String, Ecouteur> noms = ECOUTEURS.get(vue);
        return noms != null && noms.containsKey(nom);
    }

    /**
     * Posts the text from the main frame of the page at vue.getUrl(), with that page's origin.
     * Null when no listener of that name allows the origin: the page's message goes nowhere.
     */
    public static Page poster(WebView vue, String nom, String donnees) {
        Map<String, Ecouteur> noms = ECOUTEURS.get(vue);
        Ecouteur ecouteur = noms == null ? null : noms.get(nom);
        Uri adresse = vue.getUrl() == null ? null : Uri.parse(vue.getUrl());
        if (ecouteur == null || adresse == null || adresse.getHost() == null) return null;
        int port = adresse.getPort();
        boolean portParDefaut = port == -1 || (port == 443 && "https".equals(adresse.getScheme()))
                || (port == 80 && "http".equals(adresse.getScheme()));
        String origine = adresse.getScheme() + "://" + adresse.getHost() + (portParDefaut ? "" : ":" + port);
        if (!ecouteur.origines.contains(origine)) return null;
        Page page = new Page();
        ecouteur.ecouteur.onPostMessage(vue, new WebMessageCompat(donnees), Uri.parse(origine), true, page);
        return page;
    }

    /** The page's side of the bridge: what the app posts back. */
    public static final class Page extends JavaScriptReplyProxy {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            messages.add(new String(message, StandardCharsets.UTF_8));
        }

        /** Runs the main looper until the first answer, at most delaiMs; null when none came. */
        public String attendre(long delaiMs) {
            long fin = System.currentTimeMillis() + delaiMs;
            while (messages.isEmpty() && System.currentTimeMillis() < fin) {
                ShadowLooper.idleMainLooper();
                if (messages.isEmpty()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return messages.isEmpty() ? null : messages.get(0);
        }
    }

    private static final class Ecouteur {
        final Set<String> origines;
        final WebViewCompat.WebMessageListener ecouteur;

        Ecouteur(Set<String> origines, WebViewCompat.WebMessageListener ecouteur) {
            this.origines = origines;
            this.ecouteur = ecouteur;
        }
    }
}
