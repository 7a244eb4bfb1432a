package com.obnonia.app.publication;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.obnonia.remplacement.OmbreWebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PontNatifTest {
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void transportStrictEtCodesDErreur() {
        Scene scene = Scene.demarrer().engager();
        assertNull(scene.poster("{\"version\":1,\"id\":\"a\",\"commande\":\"notifications.etat\",\"charge\":{},\"x\":1}").attendre(300));
        assertNull(scene.poster("{\"version\":1,\"id\":\"a\",\"commande\":\"notifications.etat\",\"charge\":{}} ;").attendre(300));
        assertEquals(Scene.reponseErreur("b", "COMMANDE_INCONNUE"), scene.commande("b", "document.imprimer", "{}"));
        // The policy checks the document's bytes for its type: a PDF that isn't one is refused.
        assertEquals(Scene.reponseErreur("c", "APPEL_REFUSE"), scene.commande("c", "document.enregistrer",
                enregistrement("bonjour".getBytes(StandardCharsets.UTF_8), "releve.pdf", "application/pdf")));
    }

    @Test
    public void appelSansReponseExpireAuDelai() {
        Scene scene = Scene.demarrer().engager();
        OmbreWebViewCompat.Page page = scene.poster(Scene.message("a", "notifications.autoriser", "{}"));
        Scene.attendre(() -> shadowOf(scene.activite).getLastRequestedPermission() != null);
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS);
        assertTrue(page.messages.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Scene.reponseErreur("a", "DELAI_DEPASSE"), page.attendre(1_000));
    }

    @Test
    public void etatPuisAutorisationDesNotifications() {
        Scene scene = Scene.demarrer().engager();
        assertEquals(Scene.reponseSucces("a", "{\"display\":\"prompt\",\"receive\":\"prompt\"}"),
                scene.commande("a", "notifications.etat", "{}"));
        OmbreWebViewCompat.Page page = scene.poster(Scene.message("b", "notifications.autoriser", "{}"));
        Scene.attendre(() -> shadowOf(scene.activite).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest demande = shadowOf(scene.activite).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, demande.requestedPermissions);
        assertEquals(Scene.reponseErreur("c", "PERMISSION_DEJA_EN_COURS"),
                scene.commande("c", "notifications.autoriser", "{}"));
        // Refused in the dialog, without rationale: denied from then on.
        scene.activite.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(Scene.reponseSucces("b", "{\"display\":\"denied\",\"receive\":\"denied\"}"), page.attendre(1_000));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(Scene.reponseSucces("d", "{\"display\":\"granted\",\"receive\":\"granted\"}"),
                scene.commande("d", "notifications.autoriser", "{}"));
    }

    @Test
    public void notificationDEssaiSelonSonAffichage() {
        Scene scene = Scene.demarrer().engager();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager gestionnaire = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        String texte = "é".repeat(150);
        assertEquals(Scene.reponseSucces("a", "{\"affiche\":true}"), scene.commande("a", "notifications.tester",
                essai("Messe", texte, "discret", true, "aurore")));
        Notification discrete = shadowOf(gestionnaire).getNotification("or-essai-production", 1001);
        assertEquals("Offices Religieux", discrete.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vous avez une nouvelle notification.", discrete.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.VISIBILITY_PRIVATE, discrete.visibility);
        assertEquals("or_aurore_v1", discrete.getChannelId());
        assertEquals(42, gestionnaire.getNotificationChannels().size());

        scene.commande("b", "notifications.tester", essai("Messe", texte, "apercu", false, "aurore"));
        Notification apercu = shadowOf(gestionnaire).getNotification("or-essai-production", 1001);
        assertEquals("Messe", apercu.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("é".repeat(110) + "…", apercu.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("or_silencieux_public_v1", apercu.getChannelId());

        scene.commande("c", "notifications.tester", essai("Messe", texte, "complet", true, "double-bip"));
        Notification complete = shadowOf(gestionnaire).getNotification("or-essai-production", 1001);
        assertEquals(texte, complete.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("or_double_bip_public_v1", complete.getChannelId());

        assertEquals(Scene.reponseErreur("d", "OPERATION_NATIVE_IMPOSSIBLE"), scene.commande("d", "notifications.tester",
                essai("Messe", "Texte", "complet", true, "trompette")));
        assertEquals(Scene.reponseErreur("e", "OPERATION_NATIVE_IMPOSSIBLE"), scene.commande("e", "notifications.tester",
                essai("Messe\u0007", "Texte", "complet", true, "aurore")));
    }

    @Test
    public void documentPdfEnregistreDansTelechargementsEtOuvert() {
        Scene scene = Scene.demarrer().engager();
        ByteArrayOutputStream ecrit = new ByteArrayOutputStream();
        Uri attendu = Uri.parse(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        shadowOf(scene.activite.getContentResolver()).registerOutputStream(attendu, ecrit);
        assertEquals(Scene.reponseSucces("a", "{\"enregistre\":true,\"ouvert\":true,\"emplacement\":\"Téléchargements/ObnoNia\"}"),
                scene.commande("a", "document.enregistrer", enregistrement(PDF, "Relevé de dons.pdf", "application/pdf")));
        assertArrayEquals(PDF, ecrit.toByteArray());
        ContentValues valeurs = shadowOf(scene.activite.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Releve-de-dons.pdf", valeurs.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/ObnoNia/", valeurs.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Intent lecteur = shadowOf(scene.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lecteur.getAction());
        assertEquals(attendu, lecteur.getData());
        assertEquals("application/pdf", lecteur.getType());
        // A name that doesn't match its type is not saved.
        assertEquals(Scene.reponseErreur("b", "DOCUMENT_NON_ENREGISTRE"),
                scene.commande("b", "document.enregistrer", enregistrement(PDF, "releve.v2", "application/pdf")));
        // An accepted binary type (an MP3 frame, zero bytes included) is saved, not offered to a viewer.
        byte[] mp3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, 0, 0};
        ByteArrayOutputStream son = new ByteArrayOutputStream();
        shadowOf(scene.activite.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/2"), son);
        assertEquals(Scene.reponseSucces("c", "{\"enregistre\":true,\"ouvert\":false,\"emplacement\":\"Téléchargements/ObnoNia\"}"),
                scene.commande("c", "document.enregistrer", enregistrement(mp3, "Homelie.mp3", "audio/mpeg")));
        assertArrayEquals(mp3, son.toByteArray());
    }

    @Test
    public void selecteurDeFichiersCopieImagesPhotoEtContactsEtRefuseLesAutresTypes() throws IOException {
        Scene scene = Scene.demarrer().engager();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0x0d, 'I', 'H', 'D', 'R'};
        AutreApplication.pieces.put("/images/1", new Object[]{"image/png", "photo.png", png});
        AutreApplication.pieces.put("/documents/2", new Object[]{"application/pdf", "releve.pdf", PDF});
        Robolectric.setupContentProvider(AutreApplication.class, "com.autre.application");
        Robolectric.setupContentProvider(AutreApplication.class, "com.android.contacts");

        Uri[] image = choisir(scene, "image/*", Uri.parse("content://com.autre.application/images/1"));
        assertEquals("content://com.obnonia.app.fileprovider/photos_selectionnees/", image[0].toString().replaceAll("[^/]+$", ""));
        assertArrayEquals(png, lire(scene, image[0]));

        Uri[] contact = choisir(scene, "text/vcard", Uri.parse("content://com.android.contacts/data/phones/7"));
        String carte = new String(lire(scene, contact[0]), StandardCharsets.UTF_8);
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Marie Dupont;;;\r\nFN:Marie Dupont\r\nTEL:+33 1 23 45 67 89\r\nEND:VCARD\r\n", carte);

        assertNull(choisir(scene, "image/*", Uri.parse("content://com.autre.application/documents/2")));

        // The camera writes a 40x20 JPEG, left half red, tagged "rotate 90° clockwise".
        Bitmap prise = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        prise.eraseColor(Color.BLUE);
        Canvas toile = new Canvas(prise);
        toile.clipRect(0, 0, 20, 20);
        toile.drawColor(Color.RED);
        File brut = File.createTempFile("camera", ".jpg");
        try (FileOutputStream sortie = new FileOutputStream(brut)) {
            assertTrue(prise.compress(Bitmap.CompressFormat.JPEG, 95, sortie));
        }
        ExifInterface exif = new ExifInterface(brut.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] photo = lire(scene, choisir(scene, new Choix("image/*", true), Files.readAllBytes(brut.toPath()), null)[0]);
        Bitmap recue = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(20, recue.getWidth());
        assertEquals(40, recue.getHeight());
        assertTrue(Color.red(recue.getPixel(10, 5)) > 200 && Color.blue(recue.getPixel(10, 5)) < 60);
        assertTrue(Color.blue(recue.getPixel(10, 35)) > 200 && Color.red(recue.getPixel(10, 35)) < 60);
        assertEquals(0, new ExifInterface(new ByteArrayInputStream(photo)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The worker hands the capture file's deletion to the UI thread after the page's answer.
        File cache = new File(scene.activite.getCacheDir(), "photos_selectionnees");
        FilenameFilter captures = (dossier, nom) -> nom.startsWith("capture-");
        Scene.attendre(() -> cache.list(captures).length == 0);
        assertEquals(0, cache.list(captures).length);

        // A video over 20 MB fits the larger limit of a videos-only input.
        byte[] video = new byte[25_000_000];
        System.arraycopy(new byte[]{0, 0, 0, 0x20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, video, 0, 12);
        assertEquals("video/mp4", FichiersChoisisRegles.verifierContenu(video,
                FichiersChoisisRegles.typesAcceptes(new String[]{"video/*"})));
    }

    private static Uri[] choisir(Scene scene, String type, Uri choisi) {
        return choisir(scene, new Choix(type, false), null, choisi);
    }

    /** With a shot, plays the camera: writes it to the output the app handed over, then answers OK. */
    private static Uri[] choisir(Scene scene, Choix choix, byte[] prise, Uri choisi) {
        AtomicReference<Object> retour = new AtomicReference<>();
        ValueCallback<Uri[]> rappel = uris -> retour.set(uris == null ? "aucun" : uris);
        assertTrue(shadowOf(scene.web).getWebChromeClient().onShowFileChooser(scene.web, rappel, choix));
        ShadowActivity.IntentForResult lancement = shadowOf(scene.activite).getNextStartedActivityForResult();
        assertNotNull(lancement);
        if (prise != null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lancement.intent.getAction());
            Uri sortie = lancement.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream flux = scene.activite.getContentResolver().openOutputStream(sortie)) {
                flux.write(prise);
            } catch (IOException exception) {
                throw new AssertionError(exception);
            }
        }
        shadowOf(scene.activite).receiveResult(lancement.intent, Activity.RESULT_OK, new Intent().setData(choisi));
        Scene.attendre(() -> retour.get() != null);
        return retour.get() instanceof Uri[] ? (Uri[]) retour.get() : null;
    }

    private static byte[] lire(Scene scene, Uri uri) throws IOException {
        try (InputStream flux = scene.activite.getContentResolver().openInputStream(uri)) {
            return flux.readAllBytes();
        }
    }

    private static String enregistrement(byte[] octets, String nom, String mime) {
        return "{\"base64\":\"" + Base64.getEncoder().encodeToString(octets) + "\",\"nomFichier\":\"" + nom
                + "\",\"mime\":\"" + mime + "\"}";
    }

    private static String essai(String titre, String texte, String affichage, boolean sonore, String son) {
        return "{\"titre\":\"" + titre.replace("\u0007", "\\u0007") + "\",\"texte\":\"" + texte + "\",\"affichage\":\""
                + affichage + "\",\"sonore\":" + sonore + ",\"son\":\"" + son + "\"}";
    }

    private static final class Choix extends WebChromeClient.FileChooserParams {
        private final String type;
        private final boolean capture;

        Choix(String type, boolean capture) {
            this.type = type;
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{type}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** Another app's provider: picked files by path, and the contacts' phone rows. */
    public static final class AutreApplication extends ContentProvider {
        static final Map<String, Object[]> pieces = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            Object[] piece = pieces.get(uri.getPath());
            return piece == null ? null : (String) piece[0];
        }

        @Override public Cursor query(Uri uri, String[] colonnes, String selection, String[] arguments, String tri) {
            MatrixCursor curseur = new MatrixCursor(colonnes);
            if ("com.android.contacts".equals(uri.getAuthority())) curseur.addRow(new Object[]{"Marie\nDupont", "+33 1 23 45 67 89"});
            else curseur.addRow(new Object[]{pieces.get(uri.getPath())[1]});
            return curseur;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File fichier = File.createTempFile("piece", ".bin");
                try (FileOutputStream sortie = new FileOutputStream(fichier)) {
                    sortie.write((byte[]) pieces.get(uri.getPath())[2]);
                }
                return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException exception) {
                throw new FileNotFoundException(exception.getMessage());
            }
        }

        @Override public Uri insert(Uri uri, ContentValues valeurs) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) { return 0; }
    }
}
