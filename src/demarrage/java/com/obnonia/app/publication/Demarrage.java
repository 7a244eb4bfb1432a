package com.obnonia.app.publication;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
            PublicationActivity activite = Robolectric.buildActivity(PublicationActivity.class).setup().get();
            ViewGroup racine = (ViewGroup) activite.findViewById(android.R.id.content);
            ViewGroup ecran = (ViewGroup) racine.getChildAt(0);
            WebView web = (WebView) ecran.getChildAt(0);
            ViewGroup erreur = (ViewGroup) ecran.getChildAt(1);
            if (erreur.getVisibility() == View.VISIBLE) {
                System.out.println("Écran affiché : " + ((TextView) erreur.getChildAt(1)).getText());
            } else {
                System.out.println("Adresse chargée : " + shadowOf(web).getLastLoadedUrl());
            }
        }
    }
}
