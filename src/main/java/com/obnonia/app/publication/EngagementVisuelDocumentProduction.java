/*
 * Issues a pending ticket tied to the WebView generation and URL at request time, and later
 * confirms it to decide whether a document may be shown. confirmer succeeds only for the latest
 * ticket, and only when the generation and URL still match and the policy still classifies the URL
 * as INTERNE_HTTPS.
 */
package com.obnonia.app.publication;

import com.obnonia.publication.PolitiqueSecuriteWebViewProduction;

/** Ticket en attente pour confirmer l’affichage d’un document. */
final class EngagementVisuelDocumentProduction {
    static final class Ticket {
        final long generation;
        final String url;

        private Ticket(long generation, String url) {
            this.generation = generation;
            this.url = url;
        }
    }

    private final PolitiqueSecuriteWebViewProduction politique;
    /**
     * Only the latest ticket is kept; each successful demander replaces the one before.
     */
    private Ticket attente;

    EngagementVisuelDocumentProduction(PolitiqueSecuriteWebViewProduction politique) {
        if (politique == null) {
            throw new IllegalArgumentException("POLITIQUE_REQUISE");
        }
        this.politique = politique;
    }

    Ticket demander(long generationCourante, String urlCourante,
                    String urlDemandee, boolean urlFiable, boolean detruit) {
        if (detruit || !urlFiable || urlCourante == null
                || !urlCourante.equals(urlDemandee) || !fiable(urlDemandee)) {
            return null;
        }
        attente = new Ticket(generationCourante, urlDemandee);
        return attente;
    }

    boolean confirmer(Ticket ticket, long generationCourante, String urlCourante,
                      boolean urlFiable, boolean detruit) {
        // Identity check, so only the exact latest ticket object passes.
        if (ticket == null || ticket != attente) {
            return false;
        }
        // The ticket is consumed even if the checks below fail, so it can be used once.
        attente = null;
        return !detruit && urlFiable && ticket.generation == generationCourante
                && ticket.url.equals(urlCourante) && fiable(urlCourante);
    }

    void invalider() {
        attente = null;
    }

    private boolean fiable(String url) {
        // The arguments true and false are passed exactly as in the policy call.
        return politique.deciderNavigation(url, true, false)
                == PolitiqueSecuriteWebViewProduction.Navigation.INTERNE_HTTPS;
    }
}
