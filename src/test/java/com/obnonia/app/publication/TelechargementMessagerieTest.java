/*
 * Tests the document.telecharger bridge command against a local HTTPS portal that serves
 * attachments only to the session cookie. Before each test the portal starts with two attachments,
 * a PDF and the same bytes under an executable type, and it is stopped afterwards. The first test
 * follows a download through the system save dialog: the app starts ACTION_CREATE_DOCUMENT, the
 * test answers with a destination URI, and the saved bytes and the bridge reply are checked. The
 * second test checks the error codes for a missing cookie, a refused type and a refused source.
 */
package com.obnonia.app.publication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.obnonia.remplacement.OmbreWebViewCompat;
import com.obnonia.remplacement.PortailLocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The host JVM's TLS talks to the stand-in portal.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TelechargementMessagerieTest {
    /**
     * These bytes are served under both types, so the two attachments differ only in type and
     * name, and the refusal of index 1 comes from those alone.
     */
    private static final byte[] PDF = "%PDF-1.7\npiece jointe\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private PortailLocal portail;

    @Before
    public void demarrerPortail() throws Exception {
        // The test sets this same cookie value in CookieManager; the portal answers 403 to any
        // request whose Cookie header lacks it.
        portail = PortailLocal.demarrer("session=s3cr3t");
        // The paths follow the source, messageId and indexPiece fields that telecharger sends:
        // "prive", "m-42" and 0 or 1.
        portail.deposer("prive/m-42/0", "application/pdf", "Relevé 2026.pdf", PDF);
        portail.deposer("prive/m-42/1", "application/x-msdownload", "outil.exe", PDF);
    }

    @After
    public void arreterPortail() {
        // Each test starts a new portal on port 443, so the old one must be stopped to free the
        // port.
        portail.close();
    }

    @Test
    public void pieceJointeCopieeALEmplacementChoisi() {
        Scene scene = Scene.demarrer().engager();
        CookieManager.getInstance().setCookie("https://portail.example", "session=s3cr3t");
        OmbreWebViewCompat.Page page = scene.poster(telecharger("a", "prive", 0));
        // peek leaves the intent queued, so the get on the next line still returns it.
        Scene.attendre(() -> shadowOf(scene.activite).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult choix = shadowOf(scene.activite).getNextStartedActivityForResult();
        assertNotNull(choix);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, choix.intent.getAction());
        assertEquals("application/pdf", choix.intent.getType());
        assertEquals("Relevé 2026.pdf", choix.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Any content URI will do: once an output stream is registered for it, the activity's
        // writes to that URI land in ecrit.
        Uri destination = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fpiece.pdf");
        ByteArrayOutputStream ecrit = new ByteArrayOutputStream();
        shadowOf(scene.activite.getContentResolver()).registerOutputStream(destination, ecrit);
        // Handing back RESULT_OK with the URI as data lets the app copy the download there and
        // then reply.
        shadowOf(scene.activite).receiveResult(choix.intent, Activity.RESULT_OK, new Intent().setData(destination));
        assertEquals(Scene.reponseSucces("a", "{\"enregistre\":true,\"ouvert\":false,\"emplacement\":\"Emplacement choisi\"}"),
                page.attendre(10_000));
        assertArrayEquals(PDF, ecrit.toByteArray());
    }

    @Test
    public void sansSessionFormatRefuseOuSourceInvalide() {
        Scene scene = Scene.demarrer().engager();
        // No session cookie has been set in this test yet, so the portal answers 403, and the app
        // reports that the document was not saved.
        assertEquals(Scene.reponseErreur("a", "DOCUMENT_NON_ENREGISTRE"), scene.poster(telecharger("a", "prive", 0)).attendre(10_000));
        CookieManager.getInstance().setCookie("https://portail.example", "session=s3cr3t");
        // With the cookie set, index 1 is the executable attachment, and it gets the same code.
        assertEquals(Scene.reponseErreur("b", "DOCUMENT_NON_ENREGISTRE"), scene.poster(telecharger("b", "prive", 1)).attendre(10_000));
        // The distinct ids a, b and c tie each reply to its command; source "public" is refused
        // with NON_AUTORISE.
        assertEquals(Scene.reponseErreur("c", "NON_AUTORISE"), scene.poster(telecharger("c", "public", 0)).attendre(10_000));
    }

    private static String telecharger(String id, String source, int index) {
        return Scene.message(id, "document.telecharger", "{\"source\":\"" + source
                + "\",\"messageId\":\"m-42\",\"indexPiece\":" + index + "}");
    }
}
