/*
 * Answers WebView file-chooser requests by launching a system picker (photo picker, document
 * picker, camera, video recorder or contact picker), then copying or converting what was chosen
 * into a private cache folder and returning FileProvider URIs to the page's callback. `ouvrir`
 * checks the request on the UI thread and records one pending Selection, both in the atomic
 * `selection` and in `attenteSysteme`. The launcher callbacks take that pending selection, check
 * the result and hand the copy or conversion to a single background thread. That thread posts its
 * outcome back to the UI thread, where `regler` answers the callback at most once and clears the
 * current selection. Returned copies stay in `copies` until `annuler` or `fermer` deletes them,
 * and every public method must run on the main thread.
 */
package com.obnonia.app.publication;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.obnonia.publication.TypesDocumentsProduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public final class FichiersChoisisProduction {
    /**
     * Cap on kept copies; once `copies` reaches it, `ouvrir` refuses new requests until `annuler`
     * empties the list.
     */
    private static final int MAX_COPIES = 104;
    /**
     * One worker thread, so copies, photo conversions and contact queries run one at a time and
     * off the UI thread; `fermer` shuts it down.
     */
    private final ExecutorService traitement = Executors.newSingleThreadExecutor();
    private final ComponentActivity activity;
    private final ActivityResultLauncher<PickVisualMediaRequest> images;
    private final ActivityResultLauncher<PickVisualMediaRequest> imagesMultiples;
    private final ActivityResultLauncher<String[]> documents;
    private final ActivityResultLauncher<String[]> documentsMultiples;
    private final ActivityResultLauncher<Uri> camera;
    private final ActivityResultLauncher<Uri> video;
    private final ActivityResultLauncher<Intent> contacts;
    /**
     * Request now in progress, read from the worker thread through `courante`; `regler` clears it
     * only if it still holds that same Selection.
     */
    private final AtomicReference<Selection> selection = new AtomicReference<>();
    /**
     * Files whose URIs were already given to the page; they are only read or changed on the UI
     * thread, including inside the posted lambdas.
     */
    private final List<File> copies = new ArrayList<>();
    /**
     * Set by `fermer`; makes `ouvrir` refuse requests and `autorise` return false for anything
     * still running.
     */
    private boolean detruit;
    /**
     * UI-thread marker for the request waiting on a system activity; each result callback takes it
     * and sets it to null, so a late or repeated result finds nothing and is ignored.
     */
    private Selection attenteSysteme;

    /**
     * Every launcher is registered here because AndroidX requires registerForActivityResult before
     * the activity is started; afterwards, leftover copies from earlier runs are deleted.
     */
    public FichiersChoisisProduction(ComponentActivity activity) {
        exigerUi();
        if (activity == null) throw new IllegalArgumentException("ACTIVITY_REQUISE");
        this.activity = activity;
        images = activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::recu);
        documents = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::recu);
        documentsMultiples = activity.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), this::recus);
        imagesMultiples = activity.registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(MediasMessagerieRegles.MAX_FICHIERS), this::recus);
        camera = activity.registerForActivityResult(new ActivityResultContracts.TakePicture() {
            @Override public Intent createIntent(Context ctx, Uri output) {
                // Read and write grants, plus the output URI carried as ClipData, let the camera
                // app write into this app's FileProvider file.
                Intent intent = super.createIntent(ctx, output).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("photo choisie", output));
                return intent;
            }
        }, this::photoPrise);
        video = activity.registerForActivityResult(new ActivityResultContracts.CaptureVideo() {
            @Override public Intent createIntent(Context ctx, Uri output) {
                Intent intent = super.createIntent(ctx, output)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100000000L)
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.setClipData(ClipData.newRawUri("vidéo choisie", output));
                return intent;
            }
        }, this::videoPrise);
        contacts = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // A cancelled pick or an empty result becomes null, so `contactChoisi` ends the
            // request with no file.
            Intent data = result.getData();
            contactChoisi(result.getResultCode() == Activity.RESULT_OK && data != null ? data.getData() : null);
        });
        nettoyerAnciennesCopies();
    }

    /**
     * Returns false only when there is no callback; every other path returns true, after either
     * answering the callback with null or leaving it to a launched picker.
     */
    public boolean ouvrir(WebChromeClient.FileChooserParams params,
            ValueCallback<Uri[]> retour, BooleanSupplier autorisation) {
        exigerUi();
        if (retour == null) return false;
        if (detruit || params == null || autorisation == null
                || activity.isFinishing() || activity.isDestroyed()) {
            retourner(retour, null);
            return true;
        }
        // Only one request at a time: a second chooser is refused while one is pending or still
        // being copied.
        if (attenteSysteme != null || selection.get() != null) {
            retourner(retour, null);
            informer("Un choix de fichier est déjà en cours.");
            return true;
        }
        if (copies.size() >= MAX_COPIES) {
            retourner(retour, null);
            informer("Terminez ce formulaire avant de sélectionner d’autres fichiers.");
            return true;
        }
        int mode = params.getMode();
        // Only single and multiple open modes are served; any other mode is answered with null.
        if (mode != WebChromeClient.FileChooserParams.MODE_OPEN
                && mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            retourner(retour, null);
            informer("Choisissez un seul fichier à la fois.");
            return true;
        }
        Selection current = null;
        try {
            // The caller's authorization is checked before anything is launched, and `autorise`
            // checks it again when results arrive.
            if (!autorisation.getAsBoolean()) {
                retourner(retour, null);
                return true;
            }
            current = new Selection(retour, autorisation,
                    FichiersChoisisRegles.typesAcceptes(params.getAcceptTypes()));
            current.multiple = mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
            // Both markers are set before launching, so the result callback can find this request.
            selection.set(current);
            attenteSysteme = current;
            // Dispatch order: contacts-only first, then camera for image-only capture, recorder
            // for video-only capture, document picker when any type is not image or video, else
            // the photo picker.
            if (current.types.contactSeulement()) {
                try {
                    contacts.launch(new Intent(Intent.ACTION_PICK)
                            .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE));
                } catch (ActivityNotFoundException e) {
                    attenteSysteme = null;
                    regler(current, null);
                    informer("Cette fonction n’est pas disponible sur cet appareil.");
                }
            } else if (params.isCaptureEnabled() && current.types.imagesSeulement()) {
                // The "capture-" prefix matches the pattern in `nettoyerAnciennesCopies`, so a
                // file left by a crash is removed at the next start.
                current.capture = File.createTempFile("capture-", ".jpg", dossierCache());
                current.captureUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", current.capture);
                camera.launch(current.captureUri);
            } else if (params.isCaptureEnabled() && current.types.videosSeulement()) {
                current.capture = File.createTempFile("capture-", ".mp4", dossierCache());
                current.captureUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", current.capture);
                video.launch(current.captureUri);
            } else if (Arrays.stream(current.types.mimes())
                    .anyMatch(m -> !m.startsWith("image/") && !m.startsWith("video/"))) {
                if (current.multiple) documentsMultiples.launch(current.types.mimes());
                else documents.launch(current.types.mimes());
            } else {
                String[] mediaTypes = current.types.mimes();
                // One type gives SingleMimeType; otherwise images plus videos give ImageAndVideo,
                // videos alone give VideoOnly and anything else gives ImageOnly, so ["image/png",
                // "image/jpeg"] gives ImageOnly.
                ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
                        mediaTypes.length == 1
                                ? new ActivityResultContracts.PickVisualMedia.SingleMimeType(mediaTypes[0])
                                : current.types.videos()
                                ? current.types.images()
                                ? ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE
                                : ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE
                                : ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                if (current.multiple) {
                    imagesMultiples.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(mediaType).build());
                } else {
                    images.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(mediaType).build());
                }
            }
        } catch (IOException | RuntimeException e) {
            // An exception thrown before `selection.set`, for example from `typesAcceptes`, leaves
            // no Selection, so the callback is answered directly instead of through `regler`.
            Selection rejected = selection.get();
            attenteSysteme = null;
            if (rejected != null) {
                effacerCapture(rejected);
                regler(rejected, null);
            } else {
                retourner(retour, null);
            }
            informer("Ce choix n’est pas disponible. Choisissez une photo, une vidéo, un PDF ou un contact autorisé par le formulaire.");
        }
        return true;
    }

    private void recu(Uri uri) {
        // Single-result pickers reuse the batch path with an empty or one-element list.
        recus(uri == null ? Collections.emptyList() : Collections.singletonList(uri));
    }

    private void recus(List<Uri> uris) {
        // Take-and-clear, as in every result callback; a result for a request already cancelled or
        // replaced stops at `courante`.
        Selection current = attenteSysteme;
        attenteSysteme = null;
        if (current == null || !courante(current)) return;
        if (uris == null || uris.isEmpty() || !autorise(current)) { regler(current, null); return; }
        String appAuthority = activity.getPackageName() + ".fileprovider";
        // A batch over MAX_FICHIERS, or more than one URI in single mode, ends the request with
        // null.
        if (uris.size() > MediasMessagerieRegles.MAX_FICHIERS || !current.multiple && uris.size() > 1) {
            regler(current, null); informer("Choisissez au maximum 13 fichiers pour ce message."); return;
        }
        // Each URI must be content: with a non-empty authority that has no "@" and is not this
        // app's own FileProvider; one bad URI rejects the whole batch.
        for (Uri source : uris) {
            String authority = source.getEncodedAuthority();
            if (!("content".equals(source.getScheme()) && authority != null && !authority.isEmpty()
                        && !authority.contains("@") && !authority.equalsIgnoreCase(appAuthority))) {
                regler(current, null);
                informer("Ce fichier n’est pas accessible depuis le sélecteur sécurisé.");
                return;
            }
        }
        try {
            // After `fermer` the executor refuses tasks with a RuntimeException, which ends the
            // request instead of leaving it pending.
            traitement.execute(() -> copierPlusieurs(current, uris));
        } catch (RuntimeException e) {
            regler(current, null);
        }
    }

    private String nomSource(Uri source, String type) {
        // Default name when the provider gives none, for example "piece-jointe." followed by the
        // extension for the type.
        String nom = "piece-jointe." + TypesDocumentsProduction.extension(type);
        try (Cursor cursor = activity.getContentResolver().query(source,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) nom = cursor.getString(0);
        } catch (RuntimeException ignored) {
            // Nom absent : le nom par défaut dérivé du type reste utilisé.
        }
        // Slashes, backslashes and control characters become "_", so "a/b.pdf" becomes "a_b.pdf";
        // a name that ends up empty or longer than 200 characters falls back to the default.
        String safe = nom.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() || safe.length() > 200
                ? "piece-jointe." + TypesDocumentsProduction.extension(type) : safe;
    }

    private String mimeSource(Uri source) throws IOException {
        // A few alias types reported by providers are mapped to the names used in FORMATS, such as
        // "audio/x-wav" to "audio/wav".
        String type = activity.getContentResolver().getType(source);
        if ("audio/x-wav".equals(type)) type = "audio/wav";
        if ("audio/x-m4a".equals(type)) type = "audio/mp4";
        if ("audio/x-flac".equals(type)) type = "audio/flac";
        if ("text/x-vcard".equals(type)) type = "text/vcard";
        if (Arrays.asList(MediasMessagerieRegles.FORMATS).contains(type)) return type;
        // When the reported type is not allowed, the display name's extension is matched against
        // FORMATS in order, and the first allowed format whose extension ends the name is used.
        try (Cursor cursor = activity.getContentResolver().query(source,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0).toLowerCase(Locale.ROOT);
                for (String allowed : MediasMessagerieRegles.FORMATS) {
                    if (name.endsWith("." + TypesDocumentsProduction.extension(allowed))) return allowed;
                }
            }
        }
        throw new IOException("Format indisponible.");
    }

    /**
     * Runs on the worker thread. Each URI is typed, checked against the accepted types, then
     * streamed into its own temporary file, with per-file and batch byte counters and a preview
     * used for the signature check. The batch succeeds only if every file passes; any failure
     * deletes all of its temporary files and ends the request with null.
     */
    private void copierPlusieurs(Selection current, List<Uri> uris) {
        List<File> temporaires = new ArrayList<>();
        List<Uri> publics = new ArrayList<>();
        long total = 0;
        try {
            for (Uri source : uris) {
                // Checked before each file, so `annuler` or a replaced request stops the batch
                // between files as well as during a copy.
                if (!courante(current) || current.annulation.isCanceled()) throw new IOException("Interrompu.");
                String type = mimeSource(source);
                if (!current.types.accepte(type)) throw new IOException("Format refusé.");
                File copie = File.createTempFile("selection-", "." + TypesDocumentsProduction.extension(type), dossierCache());
                temporaires.add(copie);
                // Seuls les premiers octets servent à vérifier la signature du format.
                ByteArrayOutputStream apercu = new ByteArrayOutputStream();
                long lot = 0;
                try (AssetFileDescriptor descriptor = activity.getContentResolver()
                         .openAssetFileDescriptor(source, "r", current.annulation)) {
                    // An unknown declared length is UNKNOWN_LENGTH (-1) and passes this test; the
                    // counters in the copy loop still enforce the limits.
                    if (descriptor == null
                            || descriptor.getDeclaredLength() > MediasMessagerieRegles.limite(type)) {
                        throw new IOException("Fichier trop volumineux.");
                    }
                    try (InputStream input = descriptor.createInputStream();
                         FileOutputStream output = new FileOutputStream(copie)) {
                        byte[] tampon = new byte[64 * 1024];
                        int lu;
                        while ((lu = input.read(tampon)) != -1) {
                            if (!courante(current) || current.annulation.isCanceled()) {
                                throw new IOException("Interrompu.");
                            }
                            // `lot` counts one file against its type limit; `total` counts the
                            // whole batch against MAX_ENVOI.
                            lot += lu;
                            total += lu;
                            if (lot > MediasMessagerieRegles.limite(type)
                                    || total > MediasMessagerieRegles.MAX_ENVOI) {
                                throw new IOException("Plafond dépassé.");
                            }
                            // Only the first 8192 bytes are kept; a first read of 65536 bytes
                            // stores 8192 and later reads store nothing.
                            if (apercu.size() < 8192) apercu.write(tampon, 0, Math.min(lu, 8192 - apercu.size()));
                            output.write(tampon, 0, lu);
                        }
                        output.flush();
                    }
                }
                // An empty file is refused even before its signature is checked.
                if (lot < 1 || !MediasMessagerieRegles.signature(apercu.toByteArray(), type)) {
                    throw new IOException("Contenu invalide.");
                }
                // The display-name overload makes the receiver see the cleaned source name instead
                // of the temporary file name.
                publics.add(FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", copie, nomSource(source, type)));
            }
            MediasMessagerieRegles.verifierLot(publics.size(), total);
            // Kept copies and the callback belong to the UI thread; if authorization lapsed during
            // the copy, the files are deleted and null is returned.
            activity.runOnUiThread(() -> {
                Uri[] resultat = null;
                if (!autorise(current)) {
                    for (File temp : temporaires) supprimer(temp);
                } else {
                    copies.addAll(temporaires);
                    resultat = publics.toArray(new Uri[0]);
                }
                regler(current, resultat);
            });
        } catch (IOException | RuntimeException e) {
            // Temporary files are deleted on the worker thread before the failure is posted.
            for (File temp : temporaires) supprimer(temp);
            activity.runOnUiThread(() -> {
                // The toast is shown only for a request that is still current, so a cancelled
                // request fails silently.
                if (courante(current)) informer("Sélection refusée : 13 fichiers, 200 Mo au total. Photo 20 Mo, vidéo 100 Mo, audio 25 Mo, document 50 Mo.");
                regler(current, null);
            });
        }
    }

    private void photoPrise(Boolean ok) {
        Selection current = attenteSysteme;
        attenteSysteme = null;
        if (current == null) return;
        // A failed capture or a lapsed authorization deletes the capture file and revokes its
        // grants before the request ends.
        if (!Boolean.TRUE.equals(ok) || !autorise(current)) {
            effacerCapture(current);
            regler(current, null);
            return;
        }
        try {
            traitement.execute(() -> preparerPhoto(current));
        } catch (RuntimeException e) {
            effacerCapture(current);
            regler(current, null);
        }
    }

    /**
     * Runs on the worker thread. The captured file is read under MAX_IMAGE_OCTETS, decoded at a
     * sample size chosen from its bounds, turned upright from its EXIF orientation and re-encoded
     * as JPEG before `publier` stores it. Byte arrays are wiped and the bitmap is recycled on
     * every path.
     */
    private void preparerPhoto(Selection current) {
        byte[] original = null;
        Bitmap source = null;
        byte[] resultat = null;
        try {
            if (!courante(current) || current.capture == null) return;
            try (InputStream input = new FileInputStream(current.capture)) {
                // The stop condition lets `annuler` or a replaced request interrupt the read.
                original = FichiersChoisisRegles.lireContenu(input, FichiersChoisisRegles.MAX_IMAGE_OCTETS,
                        () -> !courante(current) || current.annulation.isCanceled());
            }
            BitmapFactory.Options bornes = new BitmapFactory.Options();
            bornes.inJustDecodeBounds = true;
            // A bounds-only decode fills width, height and type without allocating pixels, so
            // `echantillonPhoto` can choose a sample size before the real decode.
            BitmapFactory.decodeByteArray(original, 0, original.length, bornes);
            bornes.inJustDecodeBounds = false;
            bornes.inSampleSize = FichiersChoisisRegles.echantillonPhoto(
                    bornes.outWidth, bornes.outHeight, bornes.outMimeType);
            source = BitmapFactory.decodeByteArray(original, 0, original.length, bornes);
            if (source == null || !courante(current)) throw new IOException("Photo interrompue.");
            int orientation;
            // The orientation is read from the same bytes that were decoded, not from the file
            // again.
            try (InputStream input = new ByteArrayInputStream(original)) {
                orientation = new ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            Matrix matrice = new Matrix();
            matrice.setValues(FichiersChoisisRegles.matriceOrientationPhoto(orientation));
            if (!matrice.isIdentity()) {
                Bitmap oriente = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrice, true);
                // createBitmap can return the same bitmap, which must not be recycled while still
                // in use.
                if (oriente != source) {
                    source.recycle();
                    source = oriente;
                }
            }
            // Each lower quality is tried only while the result is over MAX_IMAGE_OCTETS; if 55 is
            // still too large, that result goes on to `verifierContenu`.
            for (int qualite : new int[]{85, 70, 55}) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                if (!source.compress(Bitmap.CompressFormat.JPEG, qualite, jpeg)) {
                    throw new IOException("Photo invalide.");
                }
                // The previous attempt is wiped before it is replaced; on the first pass
                // `resultat` is still null.
                RecusDocumentsRegles.effacer(resultat);
                resultat = jpeg.toByteArray();
                if (resultat.length <= FichiersChoisisRegles.MAX_IMAGE_OCTETS) break;
            }
            FichiersChoisisRegles.verifierContenu(resultat, current.types);
            publier(current, resultat, "image/jpeg");
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            activity.runOnUiThread(() -> {
                if (courante(current)) informer("La photo n’a pas pu être préparée. Choisissez une image de 20 Mo maximum.");
                regler(current, null);
            });
        } finally {
            if (source != null) source.recycle();
            RecusDocumentsRegles.effacer(original);
            RecusDocumentsRegles.effacer(resultat);
            // Posted after any result that `publier` posted, so the capture is deleted and its
            // grants revoked only after the separate published copy exists.
            activity.runOnUiThread(() -> effacerCapture(current));
        }
    }

    private void videoPrise(Boolean ok) {
        Selection current = attenteSysteme;
        attenteSysteme = null;
        if (current == null) return;
        if (!Boolean.TRUE.equals(ok) || !autorise(current)) {
            effacerCapture(current);
            regler(current, null);
            return;
        }
        try {
            traitement.execute(() -> preparerVideo(current));
        } catch (RuntimeException e) {
            effacerCapture(current);
            regler(current, null);
        }
    }

    /**
     * The recording goes through the same checked copy path as picked files, using its own
     * FileProvider URI directly, so the authority check in `recus` does not apply to it.
     */
    private void preparerVideo(Selection current) {
        try {
            copierPlusieurs(current, Collections.singletonList(current.captureUri));
        } finally {
            // Posted after the copy's own UI steps, so the capture file is deleted once the copy
            // is done.
            activity.runOnUiThread(() -> effacerCapture(current));
        }
    }

    private void contactChoisi(Uri contact) {
        Selection current = attenteSysteme;
        attenteSysteme = null;
        if (current == null || !courante(current)) return;
        if (contact == null || !autorise(current)) { regler(current, null); return; }
        // URIs with a query or fragment are refused before `uriContactAutorisee` checks the
        // scheme, authority and path segments.
        if (contact.getQuery() != null || contact.getFragment() != null
                || !FichiersChoisisRegles.uriContactAutorisee(contact.getScheme(),
                    contact.getAuthority(), contact.getPathSegments())) {
            regler(current, null);
            informer("Ce contact n’est pas accessible. Choisissez un numéro ou un fichier .vcf.");
            return;
        }
        try {
            traitement.execute(() -> preparerContact(current, contact));
        } catch (RuntimeException e) {
            regler(current, null);
        }
    }

    private void preparerContact(Selection current, Uri contact) {
        byte[] vcard = null;
        try {
            if (!courante(current)) return;
            // The cancellation signal lets `annuler` abort a slow query; only the first row's name
            // and number go into the vCard.
            try (Cursor cursor = activity.getContentResolver().query(contact,
                    new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null, current.annulation)) {
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("Contact inaccessible.");
                vcard = FichiersChoisisRegles.creerContact(cursor.getString(0), cursor.getString(1));
            }
            FichiersChoisisRegles.verifierContenu(vcard, current.types);
            publier(current, vcard, "text/vcard");
        } catch (IOException | RuntimeException e) {
            activity.runOnUiThread(() -> {
                if (courante(current)) informer("Le contact choisi n’a pas pu être préparé. Choisissez un numéro ou un fichier .vcf.");
                regler(current, null);
            });
        } finally {
            RecusDocumentsRegles.effacer(vcard);
        }
    }

    /**
     * mkdirs returns false when the folder already exists, so isDirectory tells that case apart
     * from a real failure.
     */
    private File dossierCache() throws IOException {
        File dossier = new File(activity.getCacheDir(), "photos_selectionnees");
        if (!dossier.mkdirs() && !dossier.isDirectory()) throw new IOException("Cache indisponible.");
        return dossier;
    }

    /**
     * Writes the bytes to a new temporary file, gets its URI and posts the final step to the UI
     * thread. Setting `copie` to null after posting hands ownership to that step; if any earlier
     * step throws, the finally block deletes the partial file.
     */
    private void publier(Selection current, byte[] contenu, String mime) throws IOException {
        File copie = null;
        try {
            if (!courante(current)) return;
            copie = File.createTempFile("selection-", FichiersChoisisRegles.extension(mime), dossierCache());
            try (FileOutputStream output = new FileOutputStream(copie)) {
                output.write(contenu);
                output.flush();
            }
            Uri publique = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", copie);
            File publiee = copie;
            activity.runOnUiThread(() -> {
                // Authorization is checked again on the UI thread, because the request may have
                // been cancelled or the page may have left while the file was written.
                if (!autorise(current)) {
                    supprimer(publiee);
                    regler(current, null);
                    return;
                }
                copies.add(publiee);
                regler(current, new Uri[]{publique});
            });
            copie = null;
        } finally {
            // Une copie confiée au fil UI est conservée ; en cas d’échec elle est supprimée.
            supprimer(copie);
        }
    }

    /**
     * Revokes the grants given to the camera or recorder, then deletes the capture file; both
     * steps do nothing when the request had no capture.
     */
    private void effacerCapture(Selection current) {
        if (current.captureUri != null) {
            try {
                activity.revokeUriPermission(current.captureUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
        supprimer(current.capture);
    }

    private boolean courante(Selection current) {
        // A request is current only while it is unanswered and still recorded as the one in
        // progress.
        return !current.reglee.get() && selection.get() == current;
    }

    /**
     * Any exception from the caller's supplier counts as a refusal.
     */
    private boolean autorise(Selection current) {
        if (detruit || !courante(current) || activity.isFinishing() || activity.isDestroyed()) return false;
        try { return current.autorise.getAsBoolean(); } catch (RuntimeException e) { return false; }
    }

    private void regler(Selection current, Uri[] resultat) {
        // The compareAndSet makes answering a one-time act even when the worker and the UI thread
        // race; `selection` is cleared only if it still holds this request.
        if (current.reglee.compareAndSet(false, true)) {
            selection.compareAndSet(current, null);
            retourner(current.retour, resultat);
        }
    }

    /**
     * Signals cancellation to queries and copies, answers the pending request with null and
     * deletes every kept copy, so files behind URIs already given to the page no longer exist.
     */
    public void annuler() {
        exigerUi();
        Selection current = selection.get();
        if (current != null) {
            current.annulation.cancel();
            effacerCapture(current);
            regler(current, null);
        }
        for (File copie : copies) supprimer(copie);
        copies.clear();
    }

    public void fermer() {
        exigerUi();
        // `detruit` is set before `annuler`, so any worker result posted later fails `autorise`
        // and has its files deleted.
        detruit = true;
        annuler();
        // shutdownNow interrupts the running task and drops queued ones before the launchers are
        // unregistered.
        traitement.shutdownNow();
        images.unregister();
        imagesMultiples.unregister();
        documents.unregister();
        documentsMultiples.unregister();
        camera.unregister();
        video.unregister();
        contacts.unregister();
    }

    private void nettoyerAnciennesCopies() {
        File[] anciennes = new File(activity.getCacheDir(), "photos_selectionnees").listFiles();
        if (anciennes == null) return;
        for (File fichier : anciennes) {
            // Only names with the "selection-" or "capture-" prefix and one of the listed
            // extensions are removed, so other files in the folder are left alone.
            if (fichier.getName().matches(
                    "(?:selection|capture)-[A-Za-z0-9_-]+\\.(png|jpg|gif|webp|heic|heif|pdf|vcf|mp4|webm|3gp|mov|mp3|m4a|aac|ogg|opus|wav|flac|doc|docx|xls|xlsx|ppt|pptx|odt|ods|odp|txt)")) {
                supprimer(fichier);
            }
        }
    }

    private void informer(String message) {
        // A toast that cannot be shown is ignored, so it never stops the cleanup that follows.
        try { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
        catch (RuntimeException ignored) { }
    }

    private static void retourner(ValueCallback<Uri[]> retour, Uri[] resultat) {
        // An exception from the page's callback is swallowed, so `regler` and the cleanup paths
        // still finish.
        try { retour.onReceiveValue(resultat); } catch (RuntimeException ignored) { }
    }

    private static void supprimer(File fichier) {
        if (fichier != null) fichier.delete();
    }

    private static void exigerUi() {
        // Public methods touch UI-thread state such as `copies` and `attenteSysteme`, so a call
        // from another thread fails at once.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("FIL_UI_REQUIS");
    }

    /**
     * State for one chooser request: the callback, the authorization check and the accepted types
     * are fixed, `capture` and `captureUri` are set only for camera or recorder requests, and
     * `annulation` is shared with the content resolver calls.
     */
    private static final class Selection {
        final ValueCallback<Uri[]> retour;
        final BooleanSupplier autorise;
        final FichiersChoisisRegles.Types types;
        final AtomicBoolean reglee = new AtomicBoolean();
        final CancellationSignal annulation = new CancellationSignal();
        File capture;
        Uri captureUri;
        boolean multiple;

        Selection(ValueCallback<Uri[]> retour, BooleanSupplier autorise,
                FichiersChoisisRegles.Types types) {
            this.retour = retour;
            this.autorise = autorise;
            this.types = types;
        }
    }
}
