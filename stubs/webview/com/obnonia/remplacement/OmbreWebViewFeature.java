// Stand-in for the Android System WebView provider (see README), with OmbreWebViewCompat:
// Robolectric has no Chromium, so this shadow answers which WebView features are there.
package com.obnonia.remplacement;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class OmbreWebViewFeature {
    private static boolean pont = true;

    /** The stand-in offers WEB_MESSAGE_LISTENER alone, unless told it isn't there. */
    @Implementation
    protected static boolean isFeatureSupported(String fonction) {
        return pont && WebViewFeature.WEB_MESSAGE_LISTENER.equals(fonction);
    }

    /** Shadows listed in robolectric.properties keep their statics: the caller sets it back. */
    public static void definirPont(boolean disponible) {
        pont = disponible;
    }
}
