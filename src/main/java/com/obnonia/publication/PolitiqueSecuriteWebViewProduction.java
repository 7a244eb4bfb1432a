package com.obnonia.publication;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;

/** Politique de sécurité de la WebView : navigations, lien d’assistance et appels du pont natif. */
public final class PolitiqueSecuriteWebViewProduction {
    private static final String HOTE = "publication.example";
    private static final String ASSISTANCE = "mailto:contact@publication.example";
    /**
     * 20 MiB of Base64 plus 16 KiB for the envelope, the same bound as the activity and the
     * transport.
     */
    public static final int MAX_MESSAGE_UTF8_OCTETS = 20987904;

    /** Décode le Base64 d’un document ; l’activité passe android.util.Base64. */
    @FunctionalInterface
    public interface Decodeur {
        byte[] decoder(String valeur);
    }

    /** Only INTERNE_HTTPS is loaded in the app; EXTERNE_SANS_PONT goes to a browser. */
    public enum Navigation { INTERNE_HTTPS, EXTERNE_SANS_PONT, REFUSEE }

    /** Permis d’un appel du pont, lié à la génération du document qui l’a reçu. */
    public static final class AppelAutorise {
        private final long generation;
        private boolean termine;

        private AppelAutorise(long generation) {
            this.generation = generation;
        }
    }

    private final Decodeur decodeur;
    private long generation;
    private boolean engage;

    public PolitiqueSecuriteWebViewProduction(Decodeur decodeur) {
        this.decodeur = decodeur;
    }

    public Navigation deciderNavigation(String url, boolean principal, boolean geste) {
        URI uri = analyser(url);
        if (interne(uri)) return Navigation.INTERNE_HTTPS;
        // Only a tapped web link of the main frame leaves for a browser.
        if (uri != null && principal && geste && !uri.isOpaque() && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
            return Navigation.EXTERNE_SANS_PONT;
        }
        return Navigation.REFUSEE;
    }

    public boolean peutOuvrirAssistance(String url, String urlCourante, boolean principal, String methode,
                                        boolean geste, boolean redirection, boolean premierPlan) {
        return ASSISTANCE.equals(url) && principal && geste && !redirection && premierPlan
                && "GET".equals(methode) && interne(analyser(urlCourante));
    }

    /**
     * True for the same internal URL with another fragment: "/compte" to "/compte#haut".
     */
    public boolean estNavigationFragment(String urlCourante, String urlDemandee, String methode,
                                         boolean redirection) {
        if (!"GET".equals(methode) || redirection || urlDemandee == null || urlDemandee.indexOf('#') < 0
                || !interne(analyser(urlCourante)) || !interne(analyser(urlDemandee))) {
            return false;
        }
        return sansFragment(urlCourante).equals(sansFragment(urlDemandee));
    }

    /** Every permit and commit of the previous document goes stale. */
    public long commencerNavigation() {
        generation += 1;
        engage = false;
        return generation;
    }

    public boolean engagerDocument(long generationDocument, String url) {
        if (generationDocument != generation || !interne(analyser(url))) return false;
        engage = true;
        return true;
    }

    /**
     * Refusals throw IllegalArgumentException whose message is the error code.
     */
    public AppelAutorise autoriserAppel(long generationAppel, String origine, boolean principal,
                                        String urlCourante, Map<String, Object> message) {
        if (generationAppel != generation || !engage) throw refus("DOCUMENT_NON_ENGAGE");
        if (!"https://publication.example".equals(origine) && !"https://publication.example:443".equals(origine)) {
            throw refus("ORIGINE_REFUSEE");
        }
        if (!principal) throw refus("CADRE_REFUSE");
        if (!interne(analyser(urlCourante))) throw refus("ADRESSE_REFUSEE");
        if ("document.enregistrer".equals(message.get("commande"))) {
            Map<?, ?> charge = (Map<?, ?>) message.get("charge");
            byte[] octets = null;
            try {
                octets = decodeur.decoder((String) charge.get("base64"));
                TypesDocumentsProduction.verifier(octets, (String) charge.get("mime"));
            } finally {
                if (octets != null) Arrays.fill(octets, (byte) 0);
            }
        }
        return new AppelAutorise(generation);
    }

    public boolean estToujoursAutorise(AppelAutorise permis, String urlCourante) {
        return permis != null && !permis.termine && permis.generation == generation && engage
                && interne(analyser(urlCourante));
    }

    public void terminerAppel(AppelAutorise permis) {
        if (permis != null) permis.termine = true;
    }

    public static boolean tailleMessageAcceptee(long octetsUtf8) {
        return octetsUtf8 >= 1 && octetsUtf8 <= MAX_MESSAGE_UTF8_OCTETS;
    }

    /** https on publication.example, default port (443 written out is the same), no user info. */
    private static boolean interne(URI uri) {
        return uri != null && !uri.isOpaque() && "https".equalsIgnoreCase(uri.getScheme())
                && HOTE.equalsIgnoreCase(uri.getHost()) && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static URI analyser(String url) {
        if (url == null) return null;
        try {
            return new URI(url);
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    private static String sansFragment(String url) {
        int diese = url.indexOf('#');
        return diese < 0 ? url : url.substring(0, diese);
    }

    private static IllegalArgumentException refus(String code) {
        return new IllegalArgumentException(code);
    }
}
