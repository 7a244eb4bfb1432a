/*
 * Saves a byte array through a Depot: it creates a destination, opens it, writes with
 * RecusDocumentsRegles.ecrireDocument and then publishes it. A failure anywhere after creation
 * deletes the destination. Helpers report whether an open action succeeded and build numbered file
 * names.
 */
package com.obnonia.app.publication;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

final class RecusDocumentsStockage {
    interface Depot<T> {
        T creer() throws IOException;
        OutputStream ouvrir(T destination) throws IOException;
        void publier(T destination) throws IOException;
        void supprimer(T destination) throws IOException;
    }

    interface Ouverture { void ouvrir(); }

    /**
     * Checks for cancellation before creation and again between writing and publishing. Any
     * failure after creation deletes the destination. A deletion error is attached as suppressed
     * so the original failure is still the one thrown.
     */
    static <T> T enregistrer(Depot<T> depot, byte[] octets, BooleanSupplier annule) throws IOException {
        verifierInterruption(annule);
        T destination = depot.creer();
        if (destination == null) {
            throw new IOException("Destination indisponible.");
        }
        try {
            RecusDocumentsRegles.ecrireDocument(depot.ouvrir(destination), octets, annule);
            verifierInterruption(annule);
            depot.publier(destination);
            return destination;
        } catch (Throwable ex) {
            try {
                depot.supprimer(destination);
            } catch (IOException | RuntimeException suppression) {
                ex.addSuppressed(suppression);
            }
            throw ex;
        }
    }

    /**
     * Only a RuntimeException turns into false; errors still propagate.
     */
    static boolean tenterOuverture(Ouverture ouverture) {
        try {
            ouverture.ouvrir();
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Index 0 returns the base unchanged, and other indexes insert "-index" before the extension:
     * "recu.pdf" with 3 gives "recu-3.pdf". The root is shortened so the result stays within 120
     * characters; a 120-character base with index 999 keeps 112 characters of root.
     */
    static String nomDisponible(String base, int index) {
        if (index < 0 || index > 999) throw new IllegalArgumentException("Trop de documents portent ce nom.");
        if (!base.matches("[A-Za-z0-9_-]+\\.(pdf|csv)") || base.length() > 120) {
            throw new IllegalArgumentException("Nom invalide.");
        }
        if (index == 0) return base;
        String extension = base.substring(base.length() - 4);
        String suffixe = "-" + index;
        String racine = base.substring(0, base.length() - 4);
        return racine.substring(0, Math.min(racine.length(), 120 - extension.length() - suffixe.length()))
                + suffixe + extension;
    }

    private static void verifierInterruption(BooleanSupplier annule) throws InterruptedIOException {
        if (annule.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Enregistrement interrompu.");
        }
    }
}
