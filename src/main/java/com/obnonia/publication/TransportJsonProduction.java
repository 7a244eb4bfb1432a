/*
 * Decodes one JSON command message under a strict schema and builds the JSON success or error
 * replies, rejecting anything unexpected by throwing IllegalArgumentException whose message is a
 * code. decodeMessage bounds the message size, parses it with Parseur, checks the root keys,
 * version and id, then checks the payload keys against the named command and wraps the result in
 * an immutable Commande. reponseSucces and reponseErreur share the envelope prefix from enveloppe
 * and write strings through chaine. Both directions rely on tailleUtf8Bornee to cap the UTF-8
 * size.
 */
package com.obnonia.publication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Objets JSON stricts : décodage des commandes et encodage des réponses. */
public final class TransportJsonProduction {
    /**
     * Applied to each written string and to the whole reply, so an oversized reply fails before it
     * is returned.
     */
    public static final int MAX_REPONSE_UTF8_OCTETS = 16 * 1024;
    private static final int MAX_CHAMPS_RESULTAT = 16;
    /**
     * The root must hold exactly these four keys: the parser rejects any other key, and
     * decodeMessage rejects a missing one.
     */
    private static final Set<String> CLES_RACINE = ensemble("version", "id", "commande", "charge");
    private static final Set<String> CLES_DOCUMENT = ensemble("base64", "nomFichier", "mime");
    private static final Set<String> CLES_NOTIFICATION = ensemble("titre", "texte", "affichage", "sonore", "son");
    /**
     * Union of every key any payload may carry, used by the parser to fail early; decodeMessage
     * then narrows the set to the named command.
     */
    private static final Set<String> CLES_CHARGE = ensemble(
            "source", "messageId", "indexPiece", "base64", "nomFichier", "mime", "titre", "texte",
            "affichage", "sonore", "son");

    private TransportJsonProduction() {}

    public static Commande decodeMessage(String message) {
        // The UTF-8 byte count is checked before parsing, so an oversized message or a lone
        // surrogate is refused without reading any JSON.
        if (message == null || !PolitiqueSecuriteWebViewProduction.tailleMessageAcceptee(
                tailleUtf8Bornee(message, PolitiqueSecuriteWebViewProduction.MAX_MESSAGE_UTF8_OCTETS))) {
            throw refus("TAILLE_MESSAGE_REFUSEE");
        }
        Parseur p = new Parseur(message);
        Map<String, Object> racine = p.objet(true, 1);
        p.espaces();
        // Only whitespace may follow the root object; "{...} x" fails here.
        if (!p.termine()) throw refus("JSON_INVALIDE");
        // Set equality means all four keys are present; for example a message without "charge"
        // passes the parser but fails here.
        if (!racine.keySet().equals(CLES_RACINE)) throw refus("CHAMPS_NON_AUTORISES");
        Object versionBrut = racine.get("version");
        // Parseur reads "version" through entier, so it is always an Integer; only the value 1 is
        // accepted.
        if (!(versionBrut instanceof Integer) || (Integer) versionBrut != 1) {
            throw refus("VERSION_NON_SUPPORTEE");
        }
        String id = (String) racine.get("id");
        String commande = (String) racine.get("commande");
        exigerId(id);
        // An unknown command still decodes, so the activity can answer COMMANDE_INCONNUE to its id.
        Map<String, Object> charge = (Map<String, Object>) racine.get("charge");
        if ("document.telecharger".equals(commande)) {
            exigerCles(charge, ensemble("source", "messageId", "indexPiece"));
        } else if ("document.enregistrer".equals(commande)) {
            exigerCles(charge, CLES_DOCUMENT);
        } else if ("notifications.tester".equals(commande)) {
            exigerCles(charge, CLES_NOTIFICATION);
            // Checked after exigerCles, so the key exists; any other string, including a
            // differently cased one, is refused.
            if (!ensemble("discret", "apercu", "complet").contains(charge.get("affichage"))) {
                throw refus("AFFICHAGE_INVALIDE");
            }
        } else if (!charge.isEmpty()) {
            throw refus("CHAMPS_NON_AUTORISES");
        }
        return new Commande(id, commande, charge);
    }

    /**
     * Emits {"version":1,"id":...,"ok":true,"resultat":{...}}, with entries in the map's iteration
     * order and at most 16 of them.
     */
    public static String reponseSucces(Commande commande, Map<String, ?> resultat) {
        if (commande == null || resultat == null || resultat.size() > MAX_CHAMPS_RESULTAT) {
            throw refus("REPONSE_INVALIDE");
        }
        StringBuilder sortie = enveloppe(commande.id(), true);
        sortie.append(",\"resultat\":{");
        int emis = 0;
        for (Map.Entry<String, ?> entree : resultat.entrySet()) {
            // Keys start with a letter and are at most 64 characters, so they never need escaping.
            if (!(entree.getKey() instanceof String) || !entree.getKey().matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
                throw refus("REPONSE_INVALIDE");
            }
            // The counter puts a comma before every entry except the first.
            if (emis++ > 0) sortie.append(',');
            chaine(sortie, entree.getKey());
            sortie.append(':');
            Object valeur = entree.getValue();
            if (valeur instanceof String) chaine(sortie, (String) valeur);
            else if (valeur instanceof Boolean || valeur instanceof Integer || valeur instanceof Long) {
                sortie.append(valeur.toString());
            } else {
                throw refus("REPONSE_INVALIDE");
            }
            // The size is checked after each entry, so a large result stops at the entry that
            // exceeds the limit.
            tailleUtf8Bornee(sortie, MAX_REPONSE_UTF8_OCTETS);
        }
        sortie.append("}}");
        tailleUtf8Bornee(sortie, MAX_REPONSE_UTF8_OCTETS);
        return sortie.toString();
    }

    public static String reponseErreur(String id, String code) {
        // Codes are upper case, digits and underscores, at most 64 characters.
        if (code == null || !code.matches("[A-Z][A-Z0-9_]{0,63}")) {
            throw refus("CODE_ERREUR_INVALIDE");
        }
        // A null or malformed id still throws IDENTIFIANT_INVALIDE here, so no error reply can be
        // built without a valid id.
        StringBuilder sortie = enveloppe(id, false);
        sortie.append(",\"erreur\":{\"code\":");
        chaine(sortie, code);
        sortie.append("}}");
        tailleUtf8Bornee(sortie, MAX_REPONSE_UTF8_OCTETS);
        return sortie.toString();
    }

    /**
     * Returns an open object without its closing brace; each caller appends its own field and
     * "}}".
     */
    private static StringBuilder enveloppe(String id, boolean ok) {
        exigerId(id);
        StringBuilder sortie = new StringBuilder("{\"version\":1,\"id\":");
        chaine(sortie, id);
        return sortie.append(",\"ok\":").append(ok ? "true" : "false");
    }

    private static void chaine(StringBuilder sortie, String valeur) {
        // A quick character-count test before the full UTF-8 count.
        if (valeur.length() > MAX_REPONSE_UTF8_OCTETS) throw refus("TAILLE_REPONSE_REFUSEE");
        tailleUtf8Bornee(valeur, MAX_REPONSE_UTF8_OCTETS);
        sortie.append('"');
        for (int i = 0; i < valeur.length(); i++) {
            char c = valeur.charAt(i);
            switch (c) {
                case '"': sortie.append("\\\""); break;
                case '\\': sortie.append("\\\\"); break;
                case '\n': sortie.append("\\n"); break;
                case '\r': sortie.append("\\r"); break;
                case '\t': sortie.append("\\t"); break;
                // Caractères sensibles en HTML/JS : toujours échappés en \\uXXXX
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    sortie.append("\\u");
                    String hex = Integer.toHexString(c);
                    for (int j = hex.length(); j < 4; j++) sortie.append('0');
                    sortie.append(hex);
                    break;
                default:
                    if (c < 0x20) {
                        sortie.append("\\u");
                        String hexa = Integer.toHexString(c);
                        for (int j = hexa.length(); j < 4; j++) sortie.append('0');
                        sortie.append(hexa);
                    } else {
                        sortie.append(c);
                    }
            }
        }
        sortie.append('"');
    }

    /**
     * Counts UTF-8 bytes: 1 for ASCII, 2 up to U+07FF, 3 for other BMP characters, 4 for a
     * surrogate pair. For example "aé€" is 1+2+3 = 6. The character test comes first because each
     * character takes at least one byte.
     */
    private static long tailleUtf8Bornee(CharSequence valeur, int max) {
        if (valeur.length() > max) throw refus("TAILLE_MESSAGE_REFUSEE");
        long total = 0L;
        for (int i = 0; i < valeur.length(); i++) {
            char c = valeur.charAt(i);
            if (c <= 0x007F) total += 1L;
            else if (c <= 0x07FF) total += 2L;
            else if (Character.isHighSurrogate(c)) {
                // The low surrogate is consumed with its high one, so a pair counts once as 4
                // bytes.
                if (++i >= valeur.length() || !Character.isLowSurrogate(valeur.charAt(i))) {
                    throw refus("UNICODE_INVALIDE");
                }
                total += 4L;
            } else if (Character.isLowSurrogate(c)) {
                throw refus("UNICODE_INVALIDE");
            } else {
                total += 3L;
            }
            // The loop stops as soon as the running total passes the limit, without reading the
            // rest.
            if (total > max) throw refus("TAILLE_MESSAGE_REFUSEE");
        }
        return total;
    }

    private static void exigerId(String id) {
        // One to 64 characters from letters, digits, underscore and hyphen.
        if (id == null || id.length() < 1 || id.length() > 64 || !id.matches("[A-Za-z0-9_-]+")) {
            throw refus("IDENTIFIANT_INVALIDE");
        }
    }

    private static void exigerCles(Map<String, Object> charge, Set<String> obligatoires) {
        // Exact equality: both a missing key and an extra allowed key are refused.
        if (!charge.keySet().equals(obligatoires)) throw refus("CHAMPS_NON_AUTORISES");
    }

    private static Set<String> ensemble(String... valeurs) {
        return new HashSet<>(Arrays.asList(valeurs));
    }

    private static IllegalArgumentException refus(String code) {
        // Returned rather than thrown, so that callers write "throw refus(...)" and the compiler
        // sees the path end.
        return new IllegalArgumentException(code);
    }

    /**
     * Immutable decoded command; message() rebuilds the root object with version 1 and the same
     * payload map.
     */
    public static final class Commande {
        private final String id;
        private final String commande;
        private final Map<String, Object> charge;
        private final Map<String, Object> message;
        private Commande(String id, String commande, Map<String, Object> charge) {
            this.id = id; this.commande = commande;
            // The payload is copied into an unmodifiable map, so the parser's map is not exposed.
            this.charge = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(charge));
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("version", 1); m.put("id", id); m.put("commande", commande); m.put("charge", this.charge);
            message = Collections.unmodifiableMap(m);
        }
        public String id() { return id; }
        public String commande() { return commande; }
        public Map<String, Object> charge() { return charge; }
        public Map<String, Object> message() { return message; }
    }

    /**
     * Recursive-descent reader over one string; point is the shared cursor that each method
     * advances past what it consumed.
     */
    private static final class Parseur {
        private final String json;
        private int point;
        Parseur(String json) { this.json = json; }
        boolean termine() { return point == json.length(); }
        void espaces() { while (!termine()) {
            char c = json.charAt(point);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') point++; else return;
        }}
        /**
         * Skips whitespace first, so tokens may be separated by spaces, tabs or line breaks.
         */
        void caractere(char attendu) { espaces(); if (termine() || json.charAt(point++) != attendu) throw refus("JSON_INVALIDE"); }
        Map<String, Object> objet(boolean racine, int profondeur) {
            // The root is depth 1 and "charge" is depth 2; only "charge" opens a nested object.
            if (profondeur > 2) throw refus("PROFONDEUR_REFUSEE");
            caractere('{');
            Map<String, Object> sortie = new LinkedHashMap<String, Object>();
            espaces();
            // "{}" yields an empty map; the caller decides whether empty is allowed.
            if (!termine() && json.charAt(point) == '}') { point++; return sortie; }
            while (true) {
                // Keys are read as strings of at most 32 characters before the allowed-key check.
                String cle = lireChaine(32);
                if (sortie.containsKey(cle)) throw refus("CLE_DUPLIQUEE");
                Set<String> autorisees = racine ? CLES_RACINE : CLES_CHARGE;
                if (!autorisees.contains(cle)) throw refus("CHAMPS_NON_AUTORISES");
                caractere(':');
                espaces();
                // The key fixes the value type: "charge" is an object, "version" and "indexPiece"
                // are integers, "sonore" is a boolean, and everything else is a string with a
                // key-specific length limit.
                Object valeur = racine && "charge".equals(cle)
                        ? objet(false, profondeur + 1)
                        : (racine && "version".equals(cle)) || (!racine && "indexPiece".equals(cle))
                            ? entier()
                            : !racine && "sonore".equals(cle)
                                ? booleen()
                                : lireChaine(limiteChaine(cle));
                sortie.put(cle, valeur);
                espaces();
                // After a value only "}" or "," may follow; a trailing comma such as {"id":"a",}
                // fails when the next loop expects a quote.
                if (termine()) throw refus("JSON_INVALIDE");
                char suite = json.charAt(point++);
                if (suite == '}') return sortie;
                if (suite != ',') throw refus("JSON_INVALIDE");
            }
        }
        /**
         * Limits count decoded UTF-16 characters, not bytes; unlisted keys, such as "commande" and
         * "source", get 48.
         */
        private int limiteChaine(String cle) {
            if ("base64".equals(cle)) return 20971520;
            if ("texte".equals(cle)) return 4000;
            if ("titre".equals(cle)) return 400;
            if ("nomFichier".equals(cle)) return 240;
            if ("son".equals(cle)) return 80;
            if ("mime".equals(cle)) return 160;
            if ("messageId".equals(cle)) return 191;
            if ("affichage".equals(cle)) return 20;
            if ("id".equals(cle)) return 64;
            return 48;
        }
        String lireChaine(int max) {
            caractere('"');
            StringBuilder valeur = new StringBuilder();
            while (!termine()) {
                char c = json.charAt(point++);
                if (c == '"') { tailleUtf8Bornee(valeur, PolitiqueSecuriteWebViewProduction.MAX_MESSAGE_UTF8_OCTETS); return valeur.toString(); }
                // Raw control characters must be escaped in JSON strings.
                if (c < 0x20) throw refus("JSON_INVALIDE");
                if (c == '\\') {
                    if (termine()) throw refus("JSON_INVALIDE");
                    char echappement = json.charAt(point++);
                    switch (echappement) {
                        case '"': c = '"'; break;
                        case '\\': c = '\\'; break;
                        case '/': c = '/'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u':
                            int code = 0;
                            for (int i = 0; i < 4; i++) {
                                if (termine()) throw refus("JSON_INVALIDE");
                                char h = json.charAt(point++);
                                int chiffre = h >= '0' && h <= '9' ? h - '0'
                                        : h >= 'a' && h <= 'f' ? h - 'a' + 10
                                        : h >= 'A' && h <= 'F' ? h - 'A' + 10 : -1;
                                if (chiffre < 0) throw refus("JSON_INVALIDE");
                                code = code * 16 + chiffre;
                            }
                            c = (char) code;
                            break;
                        default: throw refus("JSON_INVALIDE");
                    }
                }
                // The limit applies to decoded characters, so "\n" written as two characters
                // counts as one.
                if (valeur.length() >= max) throw refus("TAILLE_TEXTE_REFUSEE");
                valeur.append(c);
            }
            throw refus("JSON_INVALIDE");
        }
        private Integer entier() {
            espaces();
            int debut = point;
            if (!termine() && json.charAt(point) == '-') point++;
            if (termine() || json.charAt(point) < '0' || json.charAt(point) > '9') throw refus("ENTIER_REQUIS");
            // A leading zero stops the digits, so "05" reads 0 and then fails on the unexpected
            // "5".
            if (json.charAt(point) == '0') point++;
            else while (!termine() && json.charAt(point) >= '0' && json.charAt(point) <= '9') {
                point++;
                // Sign and digits together are capped at 11 characters, enough for -2147483648.
                if (point - debut > 11) throw refus("ENTIER_REQUIS");
            }
            try {
                // Values that fit the length cap but overflow int, such as 2147483648, are refused
                // here.
                return Integer.valueOf(json.substring(debut, point));
            } catch (NumberFormatException invalide) {
                throw refus("ENTIER_REQUIS");
            }
        }
        private Boolean booleen() {
            espaces();
            // Only lowercase literals are accepted; what follows them is checked by objet.
            if (json.startsWith("true", point)) { point += 4; return Boolean.TRUE; }
            if (json.startsWith("false", point)) { point += 5; return Boolean.FALSE; }
            throw refus("BOOLEEN_REQUIS");
        }
    }
}
