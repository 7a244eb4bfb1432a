/*
 * Downloads one message attachment at a time in two passes, keeping the single live request in
 * `operation`. `telecharger` checks the request, then a background thread reads only the headers
 * to learn the type, size and name. The main thread then opens the system document-creation
 * screen, and its result callback checks that the request is still current and the destination is
 * usable. A second background request checks that the type and length have not changed and streams
 * the body into the chosen document. `echec`, success and `annuler` all clear `operation`, and
 * `fermer` ends everything for good.
 */
package com.obnonia.app.publication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.obnonia.publication.TypesDocumentsProduction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class TelechargementsMessagerieProduction {
    private final ComponentActivity activity;
    /**
     * A single thread runs the header probe and the copy in order, and `shutdownNow` in `fermer`
     * interrupts whichever is running.
     */
    private final ExecutorService traitement = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<Intent> destination;
    /**
     * Set only on the main thread while the picker is open, and read and cleared by the result
     * callback.
     */
    private Operation attenteDestination;
    /**
     * Volatile because the background thread reads it in `autorise` and in the copy loop while the
     * main thread replaces it.
     */
    private volatile Operation operation;
    private boolean detruit;

    TelechargementsMessagerieProduction(ComponentActivity activity) {
        this.activity = activity;
        destination = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                resultat -> {
                    // The pending request is consumed before any check, so a late or stale picker
                    // result can never reach a later request.
                    Operation attente = attenteDestination;
                    attenteDestination = null;
                    if (attente == null || attente != operation || attente.annulee.get()) return;
                    Uri uri = resultat.getData() == null ? null : resultat.getData().getData();
                    if (resultat.getResultCode() != Activity.RESULT_OK || uri == null) {
                        echec(attente, "ENREGISTREMENT_ANNULE");
                        return;
                    }
                    // Only a `content` URI is accepted, and never one whose authority contains '@'
                    // or is this app's own file provider.
                    if (!autorise(attente) || !"content".equals(uri.getScheme())
                            || uri.getAuthority() == null || uri.getAuthority().contains("@")
                            || uri.getAuthority().equals(activity.getPackageName() + ".fileprovider")) {
                        echec(attente, "DESTINATION_INVALIDE");
                        return;
                    }
                    traitement.execute(() -> copier(attente, uri));
                });
    }

    void telecharger(
            String portee, String id, int position,
            BooleanSupplier autorise, DocumentsProduction.Retour retour) {
        // A request is refused while another is probing, waiting on the picker or copying.
        if (detruit || operation != null || attenteDestination != null) {
            retour.echec("DOCUMENT_DEJA_EN_COURS", "Terminez le téléchargement en cours.");
            return;
        }
        // The id must be 1 to 191 characters from the set, and the position must be 0 to 12
        // inclusive; the caller's check runs here on the calling thread.
        if (!PORTEES.contains(portee) || id == null || !id.matches("[A-Za-z0-9_-]{1,191}")
                || position < 0 || position > 12
                || !autorise.getAsBoolean()) {
            retour.echec("NON_AUTORISE", "Téléchargement refusé.");
            return;
        }
        // The cookie is read once on the calling thread and sent with both requests.
        Operation op = new Operation(
                "https://portail.example/api/messagerie/pieces/"
                        + portee + "/" + id + "/" + position,
                CookieManager.getInstance().getCookie("https://portail.example"),
                autorise, retour);
        operation = op;
        traitement.execute(() -> {
            try {
                HttpURLConnection connexion = connexion(op);
                op.mime = connexion.getContentType();
                op.taille = connexion.getContentLengthLong();
                // The content type must equal a listed format exactly. An unknown length returns
                // -1 and is rejected by the `<= 0` test.
                if (!Arrays.asList(MediasMessagerieRegles.FORMATS).contains(op.mime)
                        || op.taille <= 0 || op.taille > MediasMessagerieRegles.limite(op.mime))
                    throw new IOException("Format refusé.");
                // Default name, used when the header has no usable `filename*`.
                op.nom = "piece-jointe." + TypesDocumentsProduction.extension(op.mime);
                String nom = connexion.getHeaderField("Content-Disposition");
                String cle = "filename*=UTF-8''";
                // For `attachment; filename*=UTF-8''rapport%20final.pdf; x=1`, the text after the
                // key is cut at the first ';' and decoded to `rapport final.pdf`. Slashes,
                // backslashes and control characters become '_'; a decode error keeps the default
                // name.
                if (nom != null && nom.contains(cle)) try {
                    String brut = URLDecoder.decode(
                            nom.substring(nom.indexOf(cle) + cle.length()).split(";", 2)[0],
                            "UTF-8").replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
                    if (!brut.isEmpty() && brut.length() <= 200) op.nom = brut;
                } catch (Exception ignored) {}
                // The probe only needs headers, so its body is never read.
                connexion.disconnect(); op.connexion = null;
                activity.runOnUiThread(() -> {
                    // Checked again because the request may have been cancelled, or the activity
                    // closed, during the probe.
                    if (!autorise(op)) { echec(op, "INTERROMPU"); return; }
                    attenteDestination = op;
                    // If launching throws, for example when nothing handles the action, the
                    // pending slot is cleared before reporting the failure.
                    try { destination.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(op.mime)
                            .putExtra(Intent.EXTRA_TITLE, op.nom)); }
                    catch (RuntimeException ignored) { attenteDestination = null; echec(op, "STOCKAGE_REFUSE"); }
                });
            } catch (Exception ignored) { echec(op, "DOCUMENT_NON_ENREGISTRE"); }
        });
    }

    /**
     * False once the request is stale, cancelled or closed, or the activity is ending; otherwise
     * the caller's supplier decides.
     */
    private boolean autorise(Operation op) {
        if (detruit || op != operation || op.annulee.get()
                || activity.isFinishing() || activity.isDestroyed()) return false;
        // An exception from the supplier counts as refusal.
        try { return op.autorise.getAsBoolean(); } catch (RuntimeException ignored) { return false; }
    }

    private HttpURLConnection connexion(Operation op) throws IOException {
        if (op.annulee.get()) throw new IOException("Interrompu.");
        HttpURLConnection c = (HttpURLConnection) new URL(op.url).openConnection();
        // Stored before connecting, so `annuler` or `echec` can disconnect a blocked request. A
        // redirect is not followed and fails the status check.
        op.connexion = c; c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15_000); c.setReadTimeout(30_000); c.setUseCaches(false);
        if (op.cookie != null) c.setRequestProperty("Cookie", op.cookie);
        // Without compression, the declared length matches the bytes actually read.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("Accès refusé."); }
        return c;
    }

    private void copier(Operation op, Uri destinationUri) {
        boolean succes = false;
        try {
            HttpURLConnection connexion = connexion(op);
            // Type and length must match the first pass exactly, so a file replaced in between is
            // rejected.
            if (!op.mime.equals(connexion.getContentType()) || op.taille != connexion.getContentLengthLong())
                throw new IOException("Le fichier a changé.");
            try (InputStream entree = connexion.getInputStream();
                    OutputStream sortie = activity.getContentResolver().openOutputStream(destinationUri, "w")) {
                if (sortie == null) throw new IOException("Destination indisponible.");
                byte[] tampon = new byte[64 * 1024]; long lu = 0; int n;
                while ((n = entree.read(tampon)) != -1) {
                    // Cancellation is checked once per 64 KiB chunk, and the running count stops
                    // any byte beyond the declared size from being written.
                    if (op.annulee.get() || op != operation) throw new IOException("Interrompu.");
                    lu += n;
                    if (lu > op.taille) throw new IOException("Taille invalide.");
                    sortie.write(tampon, 0, n);
                }
                // A body shorter than declared fails here.
                if (lu != op.taille || op.annulee.get()) throw new IOException("Fichier incomplet.");
                sortie.flush();
            }
            // Only once the destination is closed without error is the document complete.
            succes = true;
            // A last check on the main thread, so a request cancelled during the copy reports
            // nothing.
            activity.runOnUiThread(() -> {
                if (!autorise(op)) { echec(op, "INTERROMPU"); return; }
                operation = null; op.retour.succes(true, false, "Emplacement choisi");
            });
        } catch (Exception ignored) {
            echec(op, "DOCUMENT_NON_ENREGISTRE");
        } finally {
            // Any failure deletes the partly written document when the provider supports that;
            // errors from the cleanup are ignored.
            if (op.connexion != null) op.connexion.disconnect();
            try {
                if (!succes && DocumentsContract.isDocumentUri(activity, destinationUri))
                    DocumentsContract.deleteDocument(activity.getContentResolver(), destinationUri);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on the main thread and reports only for the current request, so each request gets at
     * most one failure and a cancelled one gets none.
     */
    private void echec(Operation op, String code) {
        activity.runOnUiThread(() -> {
            if (op != operation) return;
            operation = null; op.annulee.set(true);
            if (op.connexion != null) op.connexion.disconnect();
            op.retour.echec(code, "L’enregistrement n’a pas été confirmé.");
        });
    }

    /**
     * Clears the current request without calling its callback. Disconnecting unblocks a background
     * read, which then fails quietly.
     */
    void annuler() {
        Operation op = operation; operation = null;
        if (op != null) {
            op.annulee.set(true);
            if (op.connexion != null) op.connexion.disconnect();
        }
    }

    /**
     * `detruit` is set first so that any later check refuses, before the worker is interrupted and
     * the launcher unregistered.
     */
    void fermer() { detruit = true; annuler(); traitement.shutdownNow(); destination.unregister(); }

    /**
     * The only scopes accepted as the first path segment of the request URL.
     */
    private static final List<String> PORTEES = Arrays.asList(
            "prive", "institutionnel", "diffusion", "groupe", "dossier", "dossier_initial");

    private static final class Operation {
        final String url;
        final String cookie;
        final BooleanSupplier autorise;
        final DocumentsProduction.Retour retour;
        final AtomicBoolean annulee = new AtomicBoolean();
        volatile HttpURLConnection connexion;
        /**
         * Written by the background thread during the probe, then read in `copier` and on the main
         * thread after the hand-off.
         */
        String mime; long taille; String nom;
        Operation(String url, String cookie, BooleanSupplier autorise, DocumentsProduction.Retour retour) {
            this.url = url; this.cookie = cookie; this.autorise = autorise; this.retour = retour;
        }
    }
}
