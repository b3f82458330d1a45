/*
 * Runs one contacts backup for each subscription. It first checks the contact-read permission,
 * then roaming (unless trust is enabled), then connectivity. It then writes the address book to a
 * local file, fetches the server's book hash and uploads the file as an update. Progress goes to
 * the subscriber as Processing states: COLLECTING with fractional progress, then UPLOADING with
 * -1. The emitter field is shared by every method, so subscribe must store it before upload runs.
 * Disposing the subscription acts as the cancel request; it is checked during the export and
 * between the blocking steps.
 */
package com.evsatro.cloudikecontacts.core.backup;

import com.evsatro.logging.LogWriter;
import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.api.dto.BookNewUpdate;
import com.evsatro.cloudikecontacts.api.dto.UpdateResp;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.DeviceInRoamingException;
import com.evsatro.cloudikecontacts.core.bookremote.BookCardRepository;
import com.evsatro.cloudikecontacts.core.tools.InterruptController;
import com.evsatro.cloudikecontacts.core.tools.LocalFileStorage;
import com.evsatro.cloudikecontacts.core.tools.UploadProgressListener;
import com.evsatro.cloudikecontacts.core.uploader.UpdateRequest;
import com.evsatro.cloudikecontacts.util.NetworkUtil;
import com.evsatro.cloudikecontacts.util.PermissionUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;

public final class BackupOnSubscribe implements ObservableOnSubscribe<ContactBackupProcessor.BackupState> {
    public static final Companion Companion = new Companion();
    /**
     * Only contact reading is required; if it is missing, the stream ends with
     * IllegalStateException before any file or network work.
     */
    private static final List<String> requiredPermissions = CollectionsKt.listOf("android.permission.READ_CONTACTS");
    /**
     * Set at the start of subscribe; every state update, cancel check and terminal event goes
     * through it.
     */
    private ObservableEmitter<ContactBackupProcessor.BackupState> emitter;
    private InterruptController interruptController;

    @Override
    public void subscribe(ObservableEmitter<ContactBackupProcessor.BackupState> e) {
        Logger.getLogger().debug("CnBackupOnSubs", "Starting backup contacts");
        this.emitter = e;
        if (!PermissionUtils.hasAllPermissions(ContactManager.instance.getContext(), requiredPermissions)) {
            Logger.getLogger().warn("CnBackupOnSubs", "Permission denied, finished: " + requiredPermissions);
            this.emitter.onError((Throwable)(new IllegalStateException("Permission denied")));
            return;
        } else if (!ContactManager.instance.getTrustEnabled() && NetworkUtil.isRoaming()) {
            Logger.getLogger().warn("CnBackupOnSubs", "break. Reason: device in roaming!");
            this.emitter.onError((Throwable)(new DeviceInRoamingException()));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(ContactManager.instance.getContext())) {
            Logger.getLogger().warn("CnBackupOnSubs", "break. Reason: no connection!");
            this.emitter.onError((Throwable)(new UnknownHostException()));
            return;
        } else {
            // Maps disposal of the subscription to interruption, so the exporter can stop early
            // once the downstream unsubscribes.
            this.interruptController = (InterruptController)(new InterruptController() {
                @Override
                public boolean isInterrupted() {
                    return emitter.isDisposed();
                }
            });

            try {
                this.upload();
            } catch (Exception error) {
                LogWriter logWriter = Logger.getLogger();
                logWriter.debug("CnBackupOnSubs", "Backup error", (Throwable)error);
                // A failure after disposal is only logged, because the subscriber has already gone
                // away.
                if (this.isCancelled()) {
                    return;
                }

                this.emitter.onError((Throwable)error);
                return;
            }
        }
    }

    /**
     * Every step blocks the subscribing thread; any exception propagates to subscribe's catch
     * block and becomes onError.
     */
    private final void upload() throws IOException {
        this.updateState(ContactBackupProcessor.BackupStep.COLLECTING, 0.0F);
        // The same "backup" name is later passed to backupDirectory once the upload succeeds.
        File backupFile = LocalFileStorage.INSTANCE.prepareFile(LocalFileStorage.StoredFileType.Update, "backup");

        List fields = CollectionsKt.emptyList();
        // Kotlin default-arguments constructor: mask 9 keeps the defaults of the first and fourth parameters
        BookNewUpdate exporter = new BookNewUpdate(0, "intersect", fields, null, 9, null);
        InterruptController controller = this.interruptController;
        // Re-emits a COLLECTING state for each fraction the writer reports.
        Function1<Float, Unit> progressCallback = progress -> {
            updateState(ContactBackupProcessor.BackupStep.COLLECTING, progress);
            return Unit.INSTANCE;
        };

        exporter.writeTo(backupFile, controller, progressCallback);

        // The export may stop early when interrupted, so a cancelled run returns here without
        // uploading a partial file and without a terminal event.
        if (this.isCancelled()) {
            return;
        }

        // Blocking fetch of the server book's hash; it identifies the book the update is created
        // against.
        String bookHash = this.getBookHash();
        if (this.isCancelled()) {
            return;
        }

        MediaType mediaType = MediaType.parse("application/offset+octet-stream");
        // parse yields null for a malformed type; this turns that case into an exception instead
        // of a later failure inside the request.
        Objects.requireNonNull(mediaType);
        // Tracks bytes from 0 up to the file's length; together with the request's offset of 0,
        // this covers the whole file.
        UploadProgressListener progressListener = new UploadProgressListener(0L, backupFile.length(), "CnBackupOnSubs");
        UpdateRequest req = new UpdateRequest(mediaType, backupFile,  0L, (UpdateRequest.ProgressListener)progressListener);

        // The uploading phase is reported with -1 rather than a fraction.
        this.updateState(ContactBackupProcessor.BackupStep.UPLOADING, -1.0F);
        // blockingGet rethrows any request failure, which ends the stream through subscribe's
        // catch block.
        UpdateResp updateResp = (UpdateResp) ContactManager.instance.getApiService().createUpdate(ContactManager.instance.getToken(),
                ContactManager.instance.getUserProfileId(), bookHash, req).blockingGet();
        Logger.getLogger().info("CnBackupOnSubs", "sendUpdate> success. UpdateId= " + updateResp.getUpdateId());

        // Stamping the local date makes Preferences.getLastBackupDate reflect this upload even if
        // the remote date is older.
        ContactManager.getPrefs().setLastBackupLocalDate(System.currentTimeMillis());

        LocalFileStorage.INSTANCE.backupDirectory("backup");

        ContactManager.getPrefs().setLastBackupStartDate(System.currentTimeMillis());
        ContactManager.getPlannedBackupProcessor().scheduleNextBackup();
        // Completion is reached only after a full successful run.
        this.emitter.onComplete();
    }

    private final boolean isCancelled() {
        if (this.emitter.isDisposed()) {
            Logger.getLogger().info("CnBackupOnSubs", "task cancelled");
            return true;
        } else {
            return false;
        }
    }

    private final String getBookHash() {
        Object bookHash = (new BookCardRepository()).fetchBookHash().blockingGet();
        return (String)bookHash;
    }

    /**
     * Each call emits a fresh Processing state; it requires the emitter to be set.
     */
    private final void updateState(ContactBackupProcessor.BackupStep step, float progress) {
        this.emitter.onNext(new ContactBackupProcessor.BackupState.Processing(step, progress));
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
