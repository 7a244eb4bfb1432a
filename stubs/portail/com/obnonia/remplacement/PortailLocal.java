// Stand-in for the portal server https://portail.example (see README): an HTTPS server on this
// machine's loopback, port 443, serving the message attachments it is given to a request that
// carries the session cookie. The run's settings (pom.xml: jdk.net.hosts.file, trust store) point
// portail.example at it, so no request leaves the machine.
package com.obnonia.remplacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortailLocal implements AutoCloseable {
    private static final String PIECES = "/api/messagerie/pieces/";
    private final HttpsServer serveur;
    private final String cookieSession;
    private final Map<String, Piece> pieces = new ConcurrentHashMap<>();

    private PortailLocal(String cookieSession) throws IOException, GeneralSecurityException {
        this.cookieSession = cookieSession;
        char[] secret = "portail".toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream flux = new FileInputStream(System.getProperty("portail.cles"))) {
            cles.load(flux, secret);
        }
        KeyManagerFactory gestion = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestion.init(cles, secret);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(gestion.getKeyManagers(), null, null);
        serveur = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext(PIECES, this::servir);
        serveur.start();
    }

    /** Starts the portal; only requests whose Cookie header holds cookieSession are served. */
    public static PortailLocal demarrer(String cookieSession) throws IOException, GeneralSecurityException {
        return new PortailLocal(cookieSession);
    }

    /** Serves octets at /api/messagerie/pieces/{chemin}, e.g. "prive/m1/0". */
    public void deposer(String chemin, String type, String nom, byte[] octets) {
        pieces.put(PIECES + chemin, new Piece(type, nom, octets.clone()));
    }

    private void servir(HttpExchange echange) throws IOException {
        try (echange) {
            String cookie = echange.getRequestHeaders().getFirst("Cookie");
            Piece piece = pieces.get(echange.getRequestURI().getPath());
            if (cookie == null || !cookie.contains(cookieSession)) {
                echange.sendResponseHeaders(403, -1);
                return;
            }
            if (piece == null || !"GET".equals(echange.getRequestMethod())) {
                echange.sendResponseHeaders(404, -1);
                return;
            }
            echange.getResponseHeaders().set("Content-Type", piece.type);
            echange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(piece.nom, StandardCharsets.UTF_8).replace("+", "%20"));
            echange.sendResponseHeaders(200, piece.octets.length);
            try (OutputStream corps = echange.getResponseBody()) {
                corps.write(piece.octets);
            }
        }
    }

    @Override
    public void close() {
        serveur.stop(0);
    }

    private static final class Piece {
        final String type;
        final String nom;
        final byte[] octets;

        Piece(String type, String nom, byte[] octets) {
            this.type = type;
            this.nom = nom;
            this.octets = octets;
        }
    }
}
