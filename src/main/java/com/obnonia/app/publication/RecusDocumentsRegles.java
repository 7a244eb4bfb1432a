/*
 * Checks Base64 documents before use, builds safe file names, decides whether a web origin is
 * accepted for a given package, and writes bytes to a stream while watching for cancellation.
 * decoderDocument checks the length, the alphabet, the padding bits and the expected size before
 * it calls the supplied Decodeur, then checks what that decoder returns. Every rejection inside
 * its try block zeroes the decoded buffer and throws one message chosen by document type. All
 * methods are static and share no state; effacer is the common way to wipe byte arrays.
 */
package com.obnonia.app.publication;

import com.obnonia.publication.TypesDocumentsProduction;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

final class RecusDocumentsRegles {
    /**
     * Base64 turns each 3 bytes into 4 characters, so 20 Mi characters decode to at most 15 Mi
     * bytes, which is exactly MAX_PDF_OCTETS.
     */
    static final int MAX_BASE64_CARACTERES = 20 * 1024 * 1024;
    static final int MAX_PDF_OCTETS = 15 * 1024 * 1024;
    static final String ERREUR_TAILLE = "Ce document dépasse la taille maximale autorisée de 15 Mo.";
    static final String ERREUR_PDF = "Le document PDF est invalide. Veuillez le générer de nouveau.";

    private RecusDocumentsRegles() { }

    interface Decodeur { byte[] decoder(String valeur); }

    static byte[] decoderPdf(String base64, Decodeur decodeur) {
        return decoderDocument(base64, "application/pdf", decodeur);
    }
    /**
     * Calls TypesDocumentsProduction.extension only for its effect and discards the extension,
     * then returns the type unchanged so callers can chain the call.
     */
    static String typeDocument(String type) {
        TypesDocumentsProduction.extension(type);
        return type;
    }

    static byte[] decoderDocument(String base64, String type, Decodeur decodeur) {
        // This call runs outside the try block, so anything it throws reaches the caller as is and
        // is not replaced by erreurDocument.
        boolean pdf = "application/pdf".equals(typeDocument(type));
        String erreurDocument = pdf ? ERREUR_PDF
                : ("text/csv".equals(type)
                ? "Le document CSV doit contenir du texte UTF-8 valide, sans caractère nul."
                : "La pièce jointe est invalide ou ne correspond pas au format annoncé.");
        // A null input gets the type's error message; an over-long input gets the size message
        // instead.
        if (base64 == null || base64.length() > MAX_BASE64_CARACTERES) {
            throw new IllegalArgumentException(base64 == null ? erreurDocument : ERREUR_TAILLE);
        }
        int longueur = base64.length();
        // Only padded input whose length is a multiple of 4 is accepted. A PDF also needs at least
        // 8 characters, since shorter input cannot hold the header checked later.
        if ((pdf && longueur < 8) || longueur % 4 != 0) throw new IllegalArgumentException(erreurDocument);
        // Any '=' before the final padding gives -1 from valeurBase64 and fails the loop below.
        int padding = base64.endsWith("==") ? 2 : (base64.endsWith("=") ? 1 : 0);
        // Valider l'alphabet Base64 avant de décoder.
        for (int i = 0; i < longueur - padding; i++) {
            if (valeurBase64(base64.charAt(i)) < 0) throw new IllegalArgumentException(erreurDocument);
        }
        // Rejects padding that is not canonical: the unused low bits of the last data character
        // must be zero. For example, "QQ==" passes ('Q' is 16, and 16 & 0x0f is 0), while "QR=="
        // fails ('R' is 17).
        if ((padding == 2 && (valeurBase64(base64.charAt(longueur - 3)) & 0x0f) != 0)
                || (padding == 1 && (valeurBase64(base64.charAt(longueur - 2)) & 0x03) != 0)) {
            throw new IllegalArgumentException(erreurDocument);
        }
        // Decoded size taken from the text alone. For example, 8 characters ending in one '=' give
        // 2*3-1 = 5 bytes; the decoder's output must match this exactly.
        int attendu = (longueur / 4) * 3 - padding;
        if (attendu > MAX_PDF_OCTETS) throw new IllegalArgumentException(ERREUR_TAILLE);
        byte[] decode = null;
        try {
            decode = decodeur.decoder(base64);
            if (decode == null || decode.length != attendu
                    || (pdf && (decode.length < 5 || decode[0] != '%' || decode[1] != 'P' || decode[2] != 'D'
                    || decode[3] != 'F' || decode[4] != '-'))) {
                throw new IllegalArgumentException(erreurDocument);
            }
            if ("text/csv".equals(type)) {
                verifierCsv(decode);
            } else if (!pdf) {
                TypesDocumentsProduction.verifier(decode, type);
            }
            return decode;
        } catch (IllegalArgumentException ex) {
            effacer(decode);
            throw new IllegalArgumentException(erreurDocument);
        }
    }

    /**
     * Rejects NUL bytes first, then decodes the whole array as strict UTF-8 through a
     * 4096-character buffer whose contents are thrown away. Only whether the decode succeeds
     * matters. On overflow the buffer is cleared and decoding resumes; underflow ends the loop;
     * flush then reports any trailing error.
     */
    private static void verifierCsv(byte[] decode) {
        for (byte octet : decode) if (octet == 0) throw new IllegalArgumentException("Caractère nul interdit.");
        CharsetDecoder decodeur = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer octets = ByteBuffer.wrap(decode);
        CharBuffer caracteres = CharBuffer.allocate(4096);
        try {
            CoderResult resultat;
            do {
                resultat = decodeur.decode(octets, caracteres, true);
                if (resultat.isError()) resultat.throwException();
                ((Buffer) caracteres).clear();
            } while (resultat.isOverflow());
            resultat = decodeur.flush(caracteres);
            if (resultat.isError()) resultat.throwException();
        } catch (CharacterCodingException ex) {
            throw new IllegalArgumentException("Texte UTF-8 invalide.");
        } finally {
            // Wipes the decoded characters whether or not decoding succeeded.
            Arrays.fill(caracteres.array(), '\0');
        }
    }

    /**
     * Applies the PDF type by default.
     */
    static String nomFichier(String nom) {
        return nomFichier(nom, "application/pdf");
    }

    /**
     * Keeps only the text after the last '/' or '\', removes accents through NFKD, replaces every
     * run of characters other than letters, digits, '_' and '-' with '-', and trims the hyphens at
     * both ends. Assuming the extension is "pdf", "C:\docs\Reçu mars.PDF" becomes "Recu-mars.pdf".
     */
    static String nomFichier(String nom, String type) {
        String extension = "." + TypesDocumentsProduction.extension(typeDocument(type));
        if (nom != null && nom.length() > 1024) {
            throw new IllegalArgumentException("Le nom du document est trop long.");
        }
        String brut = nom == null ? "recu" : nom;
        String feuille = brut.substring(Math.max(brut.lastIndexOf('/'), brut.lastIndexOf('\\')) + 1);
        feuille = Normalizer.normalize(feuille, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "");
        // A dot anywhere requires the name to end with the type's extension. For PDF, "a.b" is
        // rejected, but "a.b.pdf" is accepted and becomes "a-b.pdf".
        if (feuille.lastIndexOf('.') >= 0
                && !feuille.toLowerCase(Locale.ROOT).endsWith(extension)) {
            throw new IllegalArgumentException("Le type et le nom du document ne correspondent pas.");
        }
        boolean avecExtension = feuille.toLowerCase(Locale.ROOT).endsWith(extension);
        String base = avecExtension ? feuille.substring(0, feuille.length() - extension.length()) : feuille;
        base = base.replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = "recu";
        // With a four-character extension such as ".pdf", this cap keeps names at 120 characters,
        // the limit that nomDisponible checks.
        if (base.length() > 116) {
            base = base.substring(0, 116);
        }
        return base + extension;
    }

    /**
     * A null argument becomes "", which has no host and so fails origineValide. The received
     * origin must be http or https, with a host and no user info, query or fragment, and a path
     * that is empty or "/". The package then limits the allowed hosts. Finally the scheme, the
     * host and the effective port must match the declared origin. Parse errors return false.
     */
    static boolean origineAutorisee(String paquet, String origineRecue, String declaree) {
        try {
            URI recue = new URI(origineRecue == null ? "" : origineRecue);
            URI autorisee = new URI(declaree == null ? "" : declaree);
            // origineValide runs first; it rejects opaque URIs before getRawPath is read.
            if (!origineValide(recue) || !origineValide(autorisee)
                    || recue.getRawQuery() != null || recue.getRawFragment() != null
                    || !(recue.getRawPath().isEmpty() || recue.getRawPath().equals("/"))) {
                return false;
            }
            // The production package is compared as an exact string, so a trailing "/" or
            // upper-case letters fail this branch.
            boolean propriete = "com.obnonia.app".equals(paquet)
                    && "https://publication.example".equals(origineRecue);
            boolean developpement = "com.obnonia.app.preview".equals(paquet)
                    && hoteLocal(recue.getHost());
            if (!propriete && !developpement) return false;
            return recue.getScheme().equalsIgnoreCase(autorisee.getScheme())
                    && recue.getHost().equalsIgnoreCase(autorisee.getHost())
                    && port(recue) == port(autorisee);
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean origineValide(URI uri) {
        return !uri.isOpaque() && uri.getHost() != null && uri.getRawUserInfo() == null
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && port(uri) > 0 && port(uri) <= 65535;
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        return 80;
    }

    private static boolean hoteLocal(String hote) {
        if (hote == null) return false;
        if (hote.equalsIgnoreCase("localhost") || hote.equals("[::1]") || hote.equals("::1")) return true;
        String[] parties = hote.split("\\.", -1);
        if (parties.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parties[i].matches("0|[1-9][0-9]{0,2}")) return false;
            octets[i] = Integer.parseInt(parties[i]);
            if (octets[i] > 255) return false;
        }
        return octets[0] == 127 || octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    /**
     * Takes ownership of sortie and closes it on every path. Writes 64 KiB chunks, checking for
     * cancellation before each one, before the flush and after the close; 150 KiB becomes writes
     * of 64, 64 and 22 KiB. An empty array writes nothing but is still flushed.
     */
    static void ecrireDocument(
            OutputStream sortie,
            byte[] octets,
            BooleanSupplier annule) throws IOException {
        if (sortie == null) throw new IOException("Fournisseur de documents indisponible.");
        try (OutputStream flux = sortie) {
            for (int decalage = 0; decalage < octets.length; decalage += 64 * 1024) {
                verifierInterruption(annule);
                flux.write(octets, decalage, Math.min(64 * 1024, octets.length - decalage));
            }
            verifierInterruption(annule);
            flux.flush();
        }
        verifierInterruption(annule);
    }

    /**
     * Reads the thread's interrupt flag without clearing it, so the interrupt stays visible to
     * callers.
     */
    private static void verifierInterruption(BooleanSupplier annule) throws InterruptedIOException {
        if (annule.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Enregistrement interrompu.");
        }
    }

    static void effacer(byte[] octets) {
        if (octets != null) Arrays.fill(octets, (byte) 0);
    }

    /**
     * Only the standard alphabet counts. The URL-safe '-' and '_' return -1, so such input is
     * rejected.
     */
    private static int valeurBase64(char caractere) {
        if (caractere >= 'A' && caractere <= 'Z') return caractere - 'A';
        if (caractere >= 'a' && caractere <= 'z') return caractere - 'a' + 26;
        if (caractere >= '0' && caractere <= '9') return caractere - '0' + 52;
        if (caractere == '+') return 62;
        if (caractere == '/') return 63;
        return -1;
    }
}
