/*
 * Runs the nested Lancement test through JUnitCore, so the RobolectricTestRunner on it provides
 * the Android runtime. It prints each failure's trace to standard error and exits with 0 on
 * success or 1 otherwise. The one test starts the app and prints either the error screen's text or
 * the last address the WebView loaded.
 */
package com.obnonia.app.publication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Démarre l’application dans Robolectric, son hôte, et affiche ce qu’elle montre. */
public final class Demarrage {
    public static void main(String[] arguments) {
        Result resultat = new JUnitCore().run(Lancement.class);
        resultat.getFailures().forEach(echec -> System.err.println(echec.getTrace()));
        System.exit(resultat.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Lancement {
        @Test
        public void lancer() {
            Scene scene = Scene.demarrer();
            if (scene.erreurVisible()) {
                System.out.println("Écran affiché : " + scene.texteErreur());
            } else {
                System.out.println("Adresse chargée : " + shadowOf(scene.web).getLastLoadedUrl());
            }
        }
    }
}
