package com.obnonia.publication;

import com.obnonia.publication.PolitiqueSecuriteWebViewProduction.AppelAutorise;
import com.obnonia.publication.PolitiqueSecuriteWebViewProduction.Navigation;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PolitiqueSecuriteWebViewProductionTest {
    private static final String ORIGINE = "https://publication.example";
    private static final String PAGE = "https://publication.example/compte";
    private final List<byte[]> decodes = new ArrayList<>();
    private final PolitiqueSecuriteWebViewProduction politique = new PolitiqueSecuriteWebViewProduction(valeur -> {
        byte[] octets = Base64.getDecoder().decode(valeur);
        decodes.add(octets);
        return octets;
    });

    @Test
    public void navigationInterneExterneOuRefusee() {
        assertEquals(Navigation.INTERNE_HTTPS, politique.deciderNavigation(PAGE, true, false));
        assertEquals(Navigation.INTERNE_HTTPS, politique.deciderNavigation("https://publication.example:443/", true, false));
        assertEquals(Navigation.INTERNE_HTTPS, politique.deciderNavigation("HTTPS://Publication.Example", true, false));
        for (String refusee : new String[]{"http://publication.example/", "https://publication.example:8443/",
                "https://moi@publication.example/", "https://publication.example.ailleurs.example/",
                "file:///sdcard/x.html", "javascript:alert(1)", "intent://x#Intent;end", "https://a b", null}) {
            assertEquals(refusee, Navigation.REFUSEE, politique.deciderNavigation(refusee, true, false));
        }
        assertEquals(Navigation.EXTERNE_SANS_PONT, politique.deciderNavigation("https://ailleurs.example/", true, true));
        assertEquals(Navigation.EXTERNE_SANS_PONT, politique.deciderNavigation("http://ailleurs.example/", true, true));
        // A tap is needed, in the main frame, and user info is refused.
        assertEquals(Navigation.REFUSEE, politique.deciderNavigation("https://ailleurs.example/", true, false));
        assertEquals(Navigation.REFUSEE, politique.deciderNavigation("https://ailleurs.example/", false, true));
        assertEquals(Navigation.REFUSEE, politique.deciderNavigation("https://publication.example@ailleurs.example/", true, true));
        assertEquals(Navigation.REFUSEE, politique.deciderNavigation("mailto:contact@publication.example", true, true));
    }

    @Test
    public void navigationFragmentSeulement() {
        assertTrue(politique.estNavigationFragment(PAGE, PAGE + "#haut", "GET", false));
        assertTrue(politique.estNavigationFragment(PAGE + "#a", PAGE + "#b", "GET", false));
        assertFalse(politique.estNavigationFragment(PAGE + "#a", PAGE, "GET", false));
        assertFalse(politique.estNavigationFragment(PAGE, PAGE + "/offices#haut", "GET", false));
        assertFalse(politique.estNavigationFragment(PAGE, PAGE + "?x=1#haut", "GET", false));
        assertFalse(politique.estNavigationFragment(PAGE, PAGE + "#haut", "POST", false));
        assertFalse(politique.estNavigationFragment(PAGE, PAGE + "#haut", "GET", true));
        assertFalse(politique.estNavigationFragment("https://ailleurs.example/", "https://ailleurs.example/#haut", "GET", false));
    }

    @Test
    public void assistanceSeulementToucheeDepuisUnePageInterneAuPremierPlan() {
        String mail = "mailto:contact@publication.example";
        assertTrue(politique.peutOuvrirAssistance(mail, PAGE, true, "GET", true, false, true));
        assertFalse(politique.peutOuvrirAssistance(mail + "?subject=x", PAGE, true, "GET", true, false, true));
        assertFalse(politique.peutOuvrirAssistance("mailto:autre@publication.example", PAGE, true, "GET", true, false, true));
        assertFalse(politique.peutOuvrirAssistance(mail, "https://ailleurs.example/", true, "GET", true, false, true));
        assertFalse(politique.peutOuvrirAssistance(mail, PAGE, false, "GET", true, false, true));
        assertFalse(politique.peutOuvrirAssistance(mail, PAGE, true, "POST", true, false, true));
        assertFalse(politique.peutOuvrirAssistance(mail, PAGE, true, "GET", false, false, true));
        assertFalse(politique.peutOuvrirAssistance(mail, PAGE, true, "GET", true, true, true));
        assertFalse(politique.peutOuvrirAssistance(mail, PAGE, true, "GET", true, false, false));
    }

    @Test
    public void appelsPermisPourLaGenerationEngageeSeulement() {
        long premiere = politique.commencerNavigation();
        assertEquals("DOCUMENT_NON_ENGAGE", refus(premiere, ORIGINE, true, PAGE, etat()));
        assertFalse(politique.engagerDocument(premiere, "https://ailleurs.example/"));
        assertFalse(politique.engagerDocument(premiere - 1, PAGE));
        assertTrue(politique.engagerDocument(premiere, PAGE));
        // Both commit paths may commit the same document.
        assertTrue(politique.engagerDocument(premiere, PAGE));
        AppelAutorise permis = politique.autoriserAppel(premiere, ORIGINE, true, PAGE, etat());
        assertTrue(politique.estToujoursAutorise(permis, PAGE));
        assertTrue(politique.estToujoursAutorise(
                politique.autoriserAppel(premiere, ORIGINE + ":443", true, PAGE, etat()), PAGE + "#haut"));
        assertFalse(politique.estToujoursAutorise(permis, "https://ailleurs.example/"));
        assertEquals("ORIGINE_REFUSEE", refus(premiere, "https://ailleurs.example", true, PAGE, etat()));
        assertEquals("ORIGINE_REFUSEE", refus(premiere, "http://publication.example", true, PAGE, etat()));
        assertEquals("CADRE_REFUSE", refus(premiere, ORIGINE, false, PAGE, etat()));
        assertEquals("ADRESSE_REFUSEE", refus(premiere, ORIGINE, true, "https://ailleurs.example/", etat()));
        politique.terminerAppel(permis);
        politique.terminerAppel(permis);
        assertFalse(politique.estToujoursAutorise(permis, PAGE));

        AppelAutorise encours = politique.autoriserAppel(premiere, ORIGINE, true, PAGE, etat());
        long seconde = politique.commencerNavigation();
        assertTrue(seconde > premiere);
        assertFalse(politique.estToujoursAutorise(encours, PAGE));
        assertEquals("DOCUMENT_NON_ENGAGE", refus(premiere, ORIGINE, true, PAGE, etat()));
        assertEquals("DOCUMENT_NON_ENGAGE", refus(seconde, ORIGINE, true, PAGE, etat()));
        assertTrue(politique.engagerDocument(seconde, PAGE));
        assertFalse(politique.estToujoursAutorise(encours, PAGE));
        assertTrue(politique.estToujoursAutorise(politique.autoriserAppel(seconde, ORIGINE, true, PAGE, etat()), PAGE));
    }

    @Test
    public void documentAEnregistrerVerifieSelonSonTypeEtEffaceApres() {
        long generation = politique.commencerNavigation();
        politique.engagerDocument(generation, PAGE);
        politique.autoriserAppel(generation, ORIGINE, true, PAGE, document("%PDF-1.4\n", "application/pdf"));
        politique.autoriserAppel(generation, ORIGINE, true, PAGE, document("a;b\n1;2\n", "text/csv"));
        assertEquals("DOCUMENT_INVALIDE", refus(generation, ORIGINE, true, PAGE, document("bonjour", "application/pdf")));
        assertEquals("TEXTE_INVALIDE", refus(generation, ORIGINE, true, PAGE, document("a\u0000b", "text/csv")));
        assertEquals("TYPE_DOCUMENT_REFUSE", refus(generation, ORIGINE, true, PAGE, document("%PDF-1.4", "application/x-pdf")));
        assertEquals(5, decodes.size());
        for (byte[] octets : decodes) assertArrayEquals(new byte[octets.length], octets);
    }

    @Test
    public void tailleDesMessages() {
        assertFalse(PolitiqueSecuriteWebViewProduction.tailleMessageAcceptee(0));
        assertTrue(PolitiqueSecuriteWebViewProduction.tailleMessageAcceptee(1));
        assertTrue(PolitiqueSecuriteWebViewProduction.tailleMessageAcceptee(20L * 1024 * 1024 + 16 * 1024));
        assertFalse(PolitiqueSecuriteWebViewProduction.tailleMessageAcceptee(20L * 1024 * 1024 + 16 * 1024 + 1));
    }

    private String refus(long generation, String origine, boolean principal, String url, Map<String, Object> message) {
        return assertThrows(IllegalArgumentException.class,
                () -> politique.autoriserAppel(generation, origine, principal, url, message)).getMessage();
    }

    private static Map<String, Object> etat() {
        return TransportJsonProduction.decodeMessage(
                "{\"version\":1,\"id\":\"a\",\"commande\":\"notifications.etat\",\"charge\":{}}").message();
    }

    private static Map<String, Object> document(String contenu, String mime) {
        Map<String, Object> charge = new LinkedHashMap<>();
        charge.put("base64", Base64.getEncoder().encodeToString(contenu.getBytes(StandardCharsets.UTF_8)));
        charge.put("nomFichier", "releve");
        charge.put("mime", mime);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("commande", "document.enregistrer");
        message.put("charge", charge);
        return message;
    }
}
