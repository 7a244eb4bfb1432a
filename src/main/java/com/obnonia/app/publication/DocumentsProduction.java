/*
 * Saves a base64 document handed over by a web page into the phone's Downloads storage, then tries
 * to open it, and reports at most one outcome per request through a Retour. A request enters
 * through enregistrer on the UI thread and is admitted only when no other Operation is active.
 * preparer then decodes it on the single worker thread. Back on the UI thread, Android 10 and
 * later write straight to MediaStore through commencerEcriture and ecrire, while older versions
 * launch the system create-document picker whose result feeds ecrireDestinationChoisie. Each stage
 * rechecks courante, so annulerOperations or fermer can stop the flow between steps. Whichever of
 * resoudre or rejeter runs first settles the Operation.
 */
package com.obnonia.app.publication;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Très petit pont natif fermé pour enregistrer/ouvrir les documents PDF et CSV créés par l’application web. */
public final class DocumentsProduction {
    /**
     * Default location text passed to succes; the picker path replaces it with a generic label.
     */
    private static final String EMPLACEMENT = "Téléchargements/ObnoNia";
    private static final String INTERROMPU = "L’enregistrement a été interrompu. Veuillez générer le document de nouveau.";

    /** Résultat final stable de l’opération native. */
    public interface Retour {
        /**
         * resoudre always passes enregistre as true; ouvert tells whether a viewer activity was
         * started.
         */
        void succes(boolean enregistre, boolean ouvert, String emplacement);

        /**
         * code is a fixed identifier such as "INTERROMPU" or "DOCUMENT_INVALIDE"; message is
         * French text meant for the user.
         */
        void echec(String code, String message);
    }

    private final ComponentActivity activity;
    /**
     * One worker thread, so decoding and writing run in submission order and never on the UI
     * thread.
     */
    private final ExecutorService traitement = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<Intent> choisirDestination;
    /**
     * Holds the single active Operation, or null when idle; it is cleared only by compareAndSet,
     * so a settled operation can never clear a newer one.
     */
    private final AtomicReference<Operation> operation = new AtomicReference<>();
    /**
     * Read and written only on the UI thread (picker callback and surUi tasks), so it needs no
     * atomic wrapper.
     */
    private Operation destinationEnAttente;
    /**
     * Set by fermer; volatile so the courante checks made on the worker thread see it.
     */
    private volatile boolean detruit;

    /**
     * Must run on the UI thread early in the activity's life, because registerForActivityResult
     * must be called before the activity reaches STARTED.
     */
    public DocumentsProduction(ComponentActivity activity) {
        exigerUi();
        if (activity == null) {
            throw new IllegalArgumentException("ACTIVITY_REQUISE");
        }
        this.activity = activity;
        choisirDestination = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                resultat -> {
                    // Taking and clearing the pending operation first means a duplicate result is
                    // ignored and a later operation can launch the picker again.
                    Operation travail = destinationEnAttente;
                    destinationEnAttente = null;
                    // A result for an operation that was cancelled or replaced while the picker
                    // was open is dropped silently.
                    if (travail == null || !courante(travail)) {
                        return;
                    }
                    if (!autorise(travail)) {
                        rejeter(travail, "INTERROMPU", INTERROMPU);
                        return;
                    }
                    Uri destination = resultat.getData() == null ? null : resultat.getData().getData();
                    if (resultat.getResultCode() != Activity.RESULT_OK || destination == null) {
                        rejeter(travail, "ENREGISTREMENT_ANNULE", "Enregistrement annulé.");
                        return;
                    }
                    // Only content URIs with a provider authority are written. The authority must
                    // contain no '@' and must not be this app's own FileProvider.
                    if (!"content".equals(destination.getScheme())
                            || destination.getAuthority() == null
                            || destination.getAuthority().contains("@")
                            || destination.getAuthority().equals(activity.getPackageName() + ".fileprovider")) {
                        rejeter(travail, "DESTINATION_INVALIDE", "Choisissez un fichier dans le sélecteur du téléphone.");
                        return;
                    }
                    // The page is told only that a chosen location was used, not the URI itself.
                    travail.emplacement = "Emplacement choisi";
                    // demarree makes sure one operation starts writing at most once, even if this
                    // point is reached twice.
                    if (!travail.demarree.compareAndSet(false, true)) {
                        return;
                    }
                    try {
                        traitement.execute(() -> ecrireDestinationChoisie(travail, destination));
                    } catch (RuntimeException e) {
                        // execute throws RejectedExecutionException once fermer has shut the
                        // executor down.
                        rejeter(travail, "INTERROMPU", INTERROMPU);
                    }
                });
    }

    /**
     * `autorise` reste propre à la Page qui a demandé l’opération.
     */
    public void enregistrer(
            String base64,
            String nomFichier,
            String type,
            BooleanSupplier autorise,
            Retour retour
    ) {
        // Checks the thread and both callbacks before touching any state, so a bad call throws
        // instead of reporting through Retour.
        exigerUi();
        if (retour == null || autorise == null) {
            throw new IllegalArgumentException("CALLBACK_REQUIS");
        }
        Operation travail = new Operation(autorise, retour);
        // A second request while one is active is answered on its own retour and leaves the active
        // operation untouched. Exceptions thrown by that callback are swallowed.
        if (!operation.compareAndSet(null, travail)) {
            try {
                retour.echec("DOCUMENT_DEJA_EN_COURS", "Un enregistrement de document est déjà en cours.");
            } catch (RuntimeException ignorer) {
            }
            return;
        }
        // The checks run in this order: permission, null arguments, type, encoded size. Each
        // failure goes through rejeter, which settles the operation and frees the slot.
        if (!autorise(travail)) {
            rejeter(travail, "NON_AUTORISE", "L’enregistrement de documents n’est pas autorisé depuis cette page.");
            return;
        }
        if (base64 == null || nomFichier == null || type == null) {
            rejeter(travail, "DOCUMENT_INVALIDE", "Le document est invalide. Veuillez le générer de nouveau.");
            return;
        }
        try {
            RecusDocumentsRegles.typeDocument(type);
        } catch (IllegalArgumentException e) {
            rejeter(travail, "TYPE_DOCUMENT_REFUSE", e.getMessage());
            return;
        }
        // The encoded text length is bounded before any decoding, so oversized input is refused
        // without allocating the decoded bytes.
        if (base64.length() > RecusDocumentsRegles.MAX_BASE64_CARACTERES) {
            rejeter(travail, "TAILLE_DOCUMENT_REFUSEE", RecusDocumentsRegles.ERREUR_TAILLE);
            return;
        }
        try {
            // Decoding is moved off the UI thread; only the argument strings are captured here.
            traitement.execute(() -> preparer(travail, base64, nomFichier, type));
        } catch (RuntimeException e) {
            rejeter(travail, "INTERROMPU", INTERROMPU);
        }
    }

    private void preparer(Operation travail, String base64, String nomFichier, String type) {
        // Declared outside the try so that every catch can wipe a buffer that was decoded but not
        // yet stored in travail.
        byte[] octets = null;
        try {
            // The operation may have been cancelled while this task waited in the queue.
            if (!courante(travail)) {
                return;
            }
            // nomFichier and decoderDocument signal rejected input with IllegalArgumentException,
            // whose message is sent to the page as DOCUMENT_INVALIDE.
            travail.nom = RecusDocumentsRegles.nomFichier(nomFichier, type);
            travail.mime = type;
            octets = RecusDocumentsRegles.decoderDocument(
                    base64,
                    type,
                    valeur -> Base64.decode(valeur, Base64.NO_WRAP));
            // If cancellation happened during decoding, the bytes are not yet in travail, so
            // nettoyer would miss them; they are wiped here instead.
            if (!courante(travail)) {
                RecusDocumentsRegles.effacer(octets);
                return;
            }
            travail.octets = octets;
            // The rest runs on the UI thread because it reads destinationEnAttente and may launch
            // an activity.
            surUi(travail, () -> {
                if (!autorise(travail)) {
                    rejeter(travail, "INTERROMPU", INTERROMPU);
                    return;
                }
                // From API 29 (Q) the file goes into MediaStore Downloads without asking the user;
                // older versions let the user pick the destination file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    commencerEcriture(travail);
                    return;
                }
                // rejeter does not clear destinationEnAttente, so a cancelled operation can still
                // hold the picker until its result arrives; new requests are refused until then.
                if (destinationEnAttente != null) {
                    rejeter(travail, "SELECTION_EN_COURS",
                            "Un choix d’emplacement est déjà en cours. Terminez-le avant de réessayer.");
                    return;
                }
                destinationEnAttente = travail;
                try {
                    choisirDestination.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(travail.mime)
                            .putExtra(Intent.EXTRA_TITLE, travail.nom));
                } catch (RuntimeException e) {
                    // Cleared again so that a failed launch does not block later operations.
                    destinationEnAttente = null;
                    rejeter(travail, "STOCKAGE_REFUSE", "Le téléphone n’a pas pu ouvrir le choix d’emplacement.");
                }
            });
        } catch (IllegalArgumentException e) {
            RecusDocumentsRegles.effacer(octets);
            rejeter(travail, "DOCUMENT_INVALIDE", e.getMessage());
        } catch (OutOfMemoryError e) {
            RecusDocumentsRegles.effacer(octets);
            rejeter(travail, "MEMOIRE_INSUFFISANTE", "Mémoire insuffisante pour préparer ce document. Veuillez réessayer.");
        } catch (RuntimeException e) {
            RecusDocumentsRegles.effacer(octets);
            rejeter(travail, "DOCUMENT_INVALIDE", "Le document n’a pas pu être préparé. Veuillez réessayer.");
        } finally {
            if (!courante(travail) && !travail.ecriture) {
                travail.nettoyer();
            }
        }
    }

    private void commencerEcriture(Operation travail) {
        // A refusal is reported only while the operation is still current; otherwise it has
        // already been settled elsewhere.
        if (!autorise(travail) || !travail.demarree.compareAndSet(false, true)) {
            if (courante(travail)) {
                rejeter(travail, "INTERROMPU", INTERROMPU);
            }
            return;
        }
        try {
            traitement.execute(() -> ecrire(travail));
        } catch (RuntimeException e) {
            rejeter(travail, "INTERROMPU", INTERROMPU);
        }
    }

    private void ecrire(Operation travail) {
        // While ecriture is true, rejeter, resoudre and surUi leave octets alone because this
        // thread may be reading them. This method's finally wipes them instead.
        travail.ecriture = true;
        try {
            // octets is null when cancellation has already wiped the buffer.
            if (!courante(travail) || travail.octets == null) {
                return;
            }
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? enregistrerMediaStore(travail)
                    : enregistrerAncienAndroid(travail);
            // Set before posting to the UI thread, so that a failure there, or annulerOperations,
            // still reports success for a file that exists.
            travail.enregistre = true;
            surUi(travail, () -> {
                // Only PDF and CSV are handed to a viewer; any other type settles as saved but not
                // opened.
                if ("application/pdf".equals(travail.mime) || "text/csv".equals(travail.mime)) {
                    ouvrirDocument(travail, uri);
                } else {
                    resoudre(travail, false);
                }
            });
        } catch (SecurityException e) {
            rejeter(travail, "STOCKAGE_REFUSE", "Le téléphone n’a pas autorisé l’écriture de ce document.");
        } catch (IOException | RuntimeException e) {
            rejeter(travail, "ECRITURE_IMPOSSIBLE",
                    "Le document n’a pas pu être enregistré dans Téléchargements. Vérifiez l’espace disponible, puis réessayez.");
        } catch (OutOfMemoryError e) {
            rejeter(travail, "MEMOIRE_INSUFFISANTE", "Mémoire insuffisante pour enregistrer ce document. Veuillez réessayer.");
        } finally {
            travail.ecriture = false;
            travail.nettoyer();
        }
    }

    private void ecrireDestinationChoisie(Operation travail, Uri destination) {
        travail.ecriture = true;
        try {
            if (!courante(travail) || travail.octets == null) {
                return;
            }
            // The stream is opened in "w" mode; the supplier lets ecrireDocument stop once the
            // operation is no longer current.
            RecusDocumentsRegles.ecrireDocument(activity.getContentResolver().openOutputStream(destination, "w"),
                    travail.octets, () -> !courante(travail));
            travail.enregistre = true;
            surUi(travail, () -> resoudre(travail, false));
        } catch (IOException | RuntimeException e) {
            // On failure, a document-provider URI is deleted so no partial file stays at the
            // chosen place. Errors from the deletion are ignored because the failure is reported
            // anyway.
            try {
                if (DocumentsContract.isDocumentUri(activity, destination)) {
                    DocumentsContract.deleteDocument(activity.getContentResolver(), destination);
                }
            } catch (Exception ignorer) {
            }
            rejeter(travail, "ECRITURE_IMPOSSIBLE",
                    "Le fichier n’a pas pu être enregistré à l’emplacement choisi.");
        } finally {
            travail.ecriture = false;
            travail.nettoyer();
        }
    }

    private Uri enregistrerMediaStore(Operation travail) throws IOException {
        ContentResolver fournisseur = activity.getContentResolver();
        return RecusDocumentsStockage.enregistrer(new RecusDocumentsStockage.Depot<Uri>() {
            @Override
            public Uri creer() throws IOException {
                ContentValues valeurs = new ContentValues();
                valeurs.put(MediaStore.MediaColumns.DISPLAY_NAME, travail.nom);
                valeurs.put(MediaStore.MediaColumns.MIME_TYPE, travail.mime);
                valeurs.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/ObnoNia/");
                // IS_PENDING = 1 keeps the new Downloads entry hidden from other apps until
                // publier sets it back to 0.
                valeurs.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = fournisseur.insert(
                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        valeurs);
                // insert may return null when the provider refuses the row.
                if (uri == null || !"content".equals(uri.getScheme())) {
                    throw new IOException("Destination indisponible.");
                }
                return uri;
            }

            @Override
            public OutputStream ouvrir(Uri uri) throws IOException {
                return fournisseur.openOutputStream(uri, "w");
            }

            @Override
            public void publier(Uri uri) throws IOException {
                ContentValues valeurs = new ContentValues();
                valeurs.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Publishing counts only if exactly one row was updated; any other count fails the
                // save.
                if (fournisseur.update(uri, valeurs, null, null) != 1) {
                    throw new IOException("Publication non confirmée.");
                }
            }

            @Override
            public void supprimer(Uri uri) throws IOException {
                if (fournisseur.delete(uri, null, null) != 1) {
                    throw new IOException("Nettoyage non confirmé.");
                }
            }
        }, travail.octets, () -> !courante(travail));
    }

    /**
     * Identifies a newly created file by device and inode, taken from the open descriptor, so
     * later checks can tell whether the path still names that same file.
     */
    private static final class FichierNouveau {
        final File fichier;
        final FileOutputStream flux;
        final long appareil;
        final long inode;
        Uri uri;

        FichierNouveau(File fichier, FileOutputStream flux, StructStat origine) {
            this.fichier = fichier;
            this.flux = flux;
            appareil = origine.st_dev;
            inode = origine.st_ino;
        }

        boolean identique() throws IOException {
            try {
                // lstat does not follow links, so a symbolic link placed at the path fails the
                // S_ISREG test.
                StructStat courant = Os.lstat(fichier.getAbsolutePath());
                return courant.st_dev == appareil
                        && courant.st_ino == inode
                        && OsConstants.S_ISREG(courant.st_mode);
            } catch (ErrnoException e) {
                // A missing file yields false; any other errno becomes IOException.
                if (e.errno == OsConstants.ENOENT) {
                    return false;
                }
                throw new IOException("Document inaccessible.");
            }
        }
    }

    private Uri enregistrerAncienAndroid(Operation travail) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("Stockage indisponible.");
        }
        File dossier = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "ObnoNia");
        // mkdirs returns false when the folder already exists, so isDirectory is what accepts an
        // existing folder.
        if (!dossier.mkdirs() && !dossier.isDirectory()) {
            throw new IOException("Dossier indisponible.");
        }
        try {
            // lstat makes sure the folder path is a real directory and not a link, since S_ISDIR
            // is false for a symbolic link.
            StructStat info = Os.lstat(dossier.getAbsolutePath());
            if (!OsConstants.S_ISDIR(info.st_mode)) {
                throw new IOException("Dossier non autorisé.");
            }
        } catch (ErrnoException e) {
            throw new IOException("Dossier inaccessible.");
        }
        return RecusDocumentsStockage.enregistrer(new RecusDocumentsStockage.Depot<FichierNouveau>() {
            @Override
            public FichierNouveau creer() throws IOException {
                // Tries up to 1000 names, with attempts 0 through 999 passed to nomDisponible;
                // EEXIST moves on to the next attempt.
                for (int tentative = 0; tentative <= 999; tentative++) {
                    File fichier = new File(dossier,
                            RecusDocumentsStockage.nomDisponible(travail.nom, tentative));
                    FileDescriptor descripteur;
                    try {
                        // O_CREAT with O_EXCL creates only a new entry and fails with EEXIST if
                        // anything exists at that path. O_NOFOLLOW refuses a link as the final
                        // component. 0664 is still reduced by the process umask.
                        descripteur = Os.open(fichier.getAbsolutePath(),
                                OsConstants.O_WRONLY
                                        | OsConstants.O_CREAT
                                        | OsConstants.O_EXCL
                                        | OsConstants.O_NOFOLLOW,
                                0664);
                    } catch (ErrnoException e) {
                        if (e.errno == OsConstants.EEXIST) {
                            // Ce nom existe déjà : essayer le suivant.
                            continue;
                        }
                        throw new IOException("Création impossible.");
                    }
                    try {
                        // fstat on the descriptor records the identity of the file this call
                        // actually created.
                        return new FichierNouveau(fichier, new FileOutputStream(descripteur),
                                Os.fstat(descripteur));
                    } catch (ErrnoException e) {
                        // If fstat fails, the descriptor is closed before the failure is reported.
                        try {
                            Os.close(descripteur);
                        } catch (ErrnoException ignorer) {
                        }
                        throw new IOException("Création non confirmée.");
                    }
                }
                throw new IOException("Trop de documents portent ce nom.");
            }

            @Override
            public OutputStream ouvrir(FichierNouveau nouveau) {
                // Reuses the stream opened by creer instead of reopening the path.
                return nouveau.flux;
            }

            @Override
            public void publier(FichierNouveau nouveau) throws IOException {
                // The file is checked to be the same one before a URI to it is made.
                if (!nouveau.identique()) {
                    throw new IOException("Document remplacé pendant son enregistrement.");
                }
                nouveau.uri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        nouveau.fichier);
            }

            @Override
            public void supprimer(FichierNouveau nouveau) throws IOException {
                try {
                    nouveau.flux.close();
                } finally {
                    // The stream is closed first. The file is deleted only if the path still names
                    // the created file, so a replacement at that path is never removed.
                    if (nouveau.identique() && !nouveau.fichier.delete()) {
                        throw new IOException("Nettoyage non confirmé.");
                    }
                }
            }
        }, travail.octets, () -> !courante(travail)).uri;
    }

    private void ouvrirDocument(Operation travail, Uri uri) {
        // When the page is no longer allowed, the file is reported as saved but not opened.
        if (!autorise(travail)) {
            resoudre(travail, false);
            return;
        }
        // tenterOuverture's boolean result is passed on as ouvert.
        boolean ouvert = RecusDocumentsStockage.tenterOuverture(() -> {
            Intent intention = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, travail.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also put in ClipData, so the read grant from
            // FLAG_GRANT_READ_URI_PERMISSION also covers it there.
            intention.setClipData(ClipData.newRawUri("Document Offices Religieux", uri));
            activity.startActivity(intention);
        });
        // With no viewer, the user is told where the file went; a failing Toast is ignored so the
        // operation still settles.
        if (!ouvert) {
            try {
                Toast.makeText(activity,
                        "Document enregistré dans Téléchargements/ObnoNia. Aucun lecteur compatible n’a pu l’ouvrir.",
                        Toast.LENGTH_LONG).show();
            } catch (RuntimeException ignorer) {
            }
        }
        resoudre(travail, ouvert);
    }

    private boolean courante(Operation travail) {
        // Current means three things: not closed, not settled, and still the one held in
        // operation.
        return !detruit && !travail.reglee.get() && operation.get() == travail;
    }

    /**
     * Requires a live activity and the page's approval. An exception from `autorise` counts as
     * refusal.
     */
    private boolean autorise(Operation travail) {
        // courante is checked first, so the page's supplier is never asked about a stale
        // operation.
        if (!courante(travail) || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            return travail.autorise.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The task runs on the UI thread only while the operation is current. Otherwise the bytes are
     * wiped, unless a write is still using them.
     */
    private void surUi(Operation travail, Runnable tache) {
        activity.runOnUiThread(() -> {
            if (!courante(travail)) {
                if (!travail.ecriture) {
                    travail.nettoyer();
                }
                return;
            }
            try {
                tache.run();
            } catch (RuntimeException e) {
                if (travail.enregistre) {
                    // Le document est déjà enregistré : l’opération se termine en succès.
                    resoudre(travail, false);
                    return;
                }
                rejeter(travail, "INTERROMPU", INTERROMPU);
            }
        });
    }

    /**
     * reglee makes settling happen once; whichever of resoudre or rejeter wins, the other returns
     * without effect.
     */
    private void resoudre(Operation travail, boolean ouvert) {
        if (!travail.reglee.compareAndSet(false, true)) {
            return;
        }
        operation.compareAndSet(travail, null);
        if (!travail.ecriture) {
            travail.nettoyer();
        }
        // resoudre may run on the worker thread, so the callback is posted to the UI thread.
        activity.runOnUiThread(() -> {
            try {
                travail.retour.succes(true, ouvert, travail.emplacement);
            } catch (RuntimeException ignorer) {
            }
        });
    }

    private void rejeter(Operation travail, String code, String message) {
        if (!travail.reglee.compareAndSet(false, true)) {
            return;
        }
        operation.compareAndSet(travail, null);
        if (!travail.ecriture) {
            travail.nettoyer();
        }
        activity.runOnUiThread(() -> {
            try {
                travail.retour.echec(code, message);
            } catch (RuntimeException ignorer) {
            }
        });
    }

    /** À appeler depuis le fil UI pour interrompre l’opération en cours. */
    public void annulerOperations() {
        // An operation whose file is already written settles as success, so the page still learns
        // the document exists.
        exigerUi();
        Operation travail = operation.get();
        if (travail != null) {
            if (travail.enregistre) {
                resoudre(travail, false);
            } else {
                rejeter(travail, "INTERROMPU", INTERROMPU);
            }
        }
    }

    /** Libère l’exécuteur et le lanceur. */
    public void fermer() {
        exigerUi();
        // detruit is set first, so courante fails for all pending stages before anything is
        // cancelled.
        detruit = true;
        annulerOperations();
        // Interrupts the worker; any later execute throws, and callers report that as INTERROMPU.
        traitement.shutdownNow();
        choisirDestination.unregister();
    }

    private static void exigerUi() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FIL_UI_REQUIS");
        }
    }

    /**
     * State of one request, shared between the UI thread and the worker; the volatile fields are
     * the ones read across threads.
     */
    private static final class Operation {
        final BooleanSupplier autorise;
        final Retour retour;
        final AtomicBoolean reglee = new AtomicBoolean();
        final AtomicBoolean demarree = new AtomicBoolean();
        volatile byte[] octets;
        String nom;
        String mime;
        /**
         * Starts as the Downloads subfolder label and is changed only by the picker path.
         */
        String emplacement = EMPLACEMENT;
        volatile boolean ecriture;
        volatile boolean enregistre;

        Operation(BooleanSupplier autorise, Retour retour) {
            this.autorise = autorise;
            this.retour = retour;
        }

        void nettoyer() {
            // Wipes the buffer contents before dropping the reference, so the decoded document
            // does not stay in memory.
            RecusDocumentsRegles.effacer(octets);
            octets = null;
        }
    }
}
