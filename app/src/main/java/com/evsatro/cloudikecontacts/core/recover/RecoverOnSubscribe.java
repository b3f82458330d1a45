/*
 * Writes a list of contacts back to the device and then syncs them to the server, emitting
 * Processing states along the way. subscribe checks the WRITE_CONTACTS permission, roaming (unless
 * trust is enabled) and connectivity. recoverContacts then runs blocking steps in a fixed order:
 * save the contacts on the device, build an update file, upload it, and poll the server until the
 * update is applied. Each step reports its RecoverStep through emitProgress, and the run ends with
 * onComplete or onError. Cancellation is driven only by the emitter: isCancelled, the interrupt
 * controller and the polling sleep all ask whether it has been disposed.
 */
package com.evsatro.cloudikecontacts.core.recover;

import android.Manifest;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.api.dto.BookNewUpdate;
import com.evsatro.cloudikecontacts.api.dto.UpdateResp;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.DeviceInRoamingException;
import com.evsatro.cloudikecontacts.core.bookremote.BookCardRepository;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.cloudikecontacts.core.recover.ContactRecoverer.RecoverState;
import com.evsatro.cloudikecontacts.core.recover.ContactRecoverer.RecoverStep;
import com.evsatro.cloudikecontacts.core.tools.ContactsCreator;
import com.evsatro.cloudikecontacts.core.tools.InterruptController;
import com.evsatro.cloudikecontacts.core.tools.LocalFileStorage;
import com.evsatro.cloudikecontacts.core.tools.UploadProgressListener;
import com.evsatro.cloudikecontacts.core.uploader.UpdateRequest;
import com.evsatro.cloudikecontacts.util.NetworkUtil;
import com.evsatro.cloudikecontacts.util.PermissionUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import okhttp3.MediaType;

public final class RecoverOnSubscribe implements ObservableOnSubscribe<RecoverState> {

    public static final Companion Companion = new Companion();

    private static final String TAG = "CnRecoverOnSubs";

    /**
     * This single permission is the only one checked, and the check happens before any other work
     * starts.
     */
    private static final List<String> permissions = Collections.singletonList(Manifest.permission.WRITE_CONTACTS);

    private ObservableEmitter<RecoverState> emitter;

    private InterruptController interruptController;

    private final List<ContactItem> contactList;

    /**
     * Holds the subscription to the creator's progress only while saveCards runs.
     */
    private final CompositeDisposable disposables;

    public RecoverOnSubscribe(List<ContactItem> contactList) {
        this.contactList = contactList;
        this.disposables = new CompositeDisposable();
    }

    @Override
    public void subscribe(ObservableEmitter<RecoverState> e) {
        Logger.getLogger().info(TAG, "Starting recover contacts: " + contactList.size());

        this.emitter = e;

        // permission check: exit in case of no permission
        if (!PermissionUtils.hasAllPermissions(ContactManager.instance.getContext(), permissions)) {
            Logger.getLogger().warn(TAG, "Permission denied, finished: " + permissions);
            emitter.onError(new IllegalStateException("Permission denied"));
            return;
        }

        // TRUST LOGIC BEGIN
        if (!ContactManager.instance.getTrustEnabled() && NetworkUtil.isRoaming()) {
            Logger.getLogger().warn(TAG, "break. Reason: device in roaming!");
            emitter.onError(new DeviceInRoamingException());
            return;
        }
        if (!NetworkUtil.isNetworkConnected(ContactManager.instance.getContext())) {
            Logger.getLogger().warn(TAG, "break. Reason: no connection!");
            emitter.onError(new UnknownHostException());
            return;
        }
        // TRUST LOGIC END

        interruptController = new InterruptController() {
            @Override
            public boolean isInterrupted() {
                return emitter.isDisposed();
            }
        };

        try {
            recoverContacts();

        } catch (Exception ex) {
            // Exceptions from any step end up here; if the subscriber has already disposed, the
            // error is only logged, because no one is left to receive it.
            Logger.getLogger().info(TAG, "Recover error", ex);
            if (isCancelled()) return;
            emitter.onError(ex);
        }

    }

    private void recoverContacts() throws IOException, InterruptedException {
        // create contacts in device-contacts
        emitProgress(RecoverStep.ADDING, 0F);

        // ADDING with 0 has just been emitted, so observers switch to this step before the creator
        // reports any progress of its own.
        ContactsCreator contactsCreator = new ContactsCreator(interruptController);
        disposables.add(contactsCreator.getProgress().subscribe(progress -> emitProgress(RecoverStep.ADDING, progress)));
        boolean contactSaved = contactsCreator.saveCards(contactList);

        // Clearing here detaches the creator's progress feed, so a value it reports later cannot
        // emit a stale ADDING state after the run has moved on.
        disposables.clear();
        if (isCancelled()) return;

        Logger.getLogger().debug(TAG, "create contacts completed, result= " + contactSaved);

        if (!contactSaved) {
            emitter.onError(new IllegalStateException("Create contacts failed!"));
            return;
        }


        // prepare update file
        File updateFile = LocalFileStorage.INSTANCE.prepareFile(LocalFileStorage.StoredFileType.Update, "recover");

        // prepare update file - collect all contacts to the export
        BookNewUpdate bookExport = new BookNewUpdate(2, "intersect", Collections.emptyList(), null);

        // The callback returns kotlin.Unit as its type requires; each reported value becomes a
        // COLLECTING state.
        bookExport.writeTo(updateFile, interruptController, progress -> {
            emitProgress(
                RecoverStep.COLLECTING,
                progress
            );
            return Unit.INSTANCE;
        });

        // prepare update file - create update request drop
        MediaType contentType = MediaType.parse("application/offset+octet-stream");
        // The file length is read after writeTo has filled the file, so the listener's total is
        // the size of the finished export, and the upload starts at offset 0.
        UpdateRequest.ProgressListener updateProgressListener = new UploadProgressListener(0L, updateFile.length(), TAG);
        UpdateRequest updateRequest = new UpdateRequest(
            contentType,
            updateFile,
            0L,
            updateProgressListener
        );

        // prepare drop - fetch account bookId
        String bookId = fetchBookId();
        if (isCancelled()) return;

        // send update - upload drop to the server
        emitProgress(RecoverStep.UPLOADING, -1F);
        // UPLOADING and PROCESSING are emitted with -1 as progress, unlike ADDING and COLLECTING,
        // which forward listener values.
        UpdateResp updateResp = ContactManager.instance.getApiService().createUpdate(
            ContactManager.instance.getToken(),
            ContactManager.instance.getUserProfileId(),
            bookId,
            updateRequest
        ).blockingGet();

        String serverUpdateId = updateResp.getUpdateId();
        Logger.getLogger().debug(TAG, "sendUpdate> success. UpdateId= " + serverUpdateId);
        if (isCancelled()) return;

        // wait for applying
        emitProgress(RecoverStep.PROCESSING, -1F);
        Logger.getLogger().debug(TAG, "waitForApplyUpdate> id= " + serverUpdateId);
        boolean updateApplied = waitForUpdate(serverUpdateId);
        // This cancel check comes before the updateApplied test because waitForUpdate also returns
        // false on cancel, and that case must not be reported as "Update error".
        if (isCancelled()) return;

        // analyze result to show error-state otherwise - continue
        if (!updateApplied) {
            emitter.onError(new IllegalStateException("Update error"));
            return;
        }

        Logger.getLogger().debug(TAG, "waitForApplyUpdate> success");
        Logger.getLogger().info(TAG, "Recovering contacts finished");

        // backup book's directory before exit
        LocalFileStorage.INSTANCE.backupDirectory("recover");

        emitter.onComplete();
    }

    private boolean isCancelled() {
        if (emitter.isDisposed()) {
            Logger.getLogger().debug(TAG, "task cancelled");
            return true;
        }
        return false;
    }

    private void emitProgress(RecoverStep step, float progress) {
        emitter.onNext(new RecoverState.Processing(step, progress));
    }

    /**
     * The book hash returned by the repository is what createUpdate receives as the book id.
     */
    private String fetchBookId() {
        BookCardRepository booksRepository = new BookCardRepository();
        return booksRepository.fetchBookHash().blockingGet();
    }

    /**
     * Polls the server every five seconds until it reports the update as done; the result is true
     * only when it is done with result status 200, so a done update with any other status gives
     * false. The number of polls has no limit: only a cancel, which returns false, or an exception
     * from blockingGet ends the loop early.
     */
    private boolean waitForUpdate(String updateId) throws InterruptedException {
        boolean isDone;
        boolean isSuccess;

        do {
            if (waitWithCancelCheck(5L)) return false;

            UpdateResp updateResp = ContactManager.instance.getApiService().getUpdate(
                ContactManager.instance.getToken(),
                ContactManager.instance.getUserProfileId(),
                BookCardRepository.Companion.getDeviceId(),
                updateId
            ).blockingGet();

            Logger.getLogger().debug(
                TAG,
                "waitForApplyUpdate> state= " + updateResp.getState() + ", " +
                        "status= " + updateResp.getResult().getStatus()
            );

            isDone = updateResp.isDone();
            isSuccess = updateResp.isDone() && updateResp.getResult().getStatus() == 200;

            if (isCancelled()) return false;

        } while (!isDone);

        return isSuccess;
    }

    /**
     * Sleeps in 10 ms slices so that a dispose is noticed within about 10 ms instead of after the
     * whole delay; for 5 seconds, pause is 500 and the inclusive loop runs 501 slices, about 5.01
     * s. Returns true as soon as the emitter reports disposed.
     */
    private boolean waitWithCancelCheck(long seconds) throws InterruptedException {
        long pause = seconds * 100;
        for (long i = 0L; i <= pause; i++) {
            Thread.sleep(10L);

            if (emitter.isDisposed()) {
                Logger.getLogger().info(TAG, "Cancel detected while sleeping for delay");
                return true;
            }
        }
        return false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
