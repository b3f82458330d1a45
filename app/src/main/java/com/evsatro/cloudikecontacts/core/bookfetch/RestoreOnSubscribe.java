/*
 * Runs one contacts restore as an RxJava source of RestoreState events and writes the server's
 * cards into the device contacts. subscribe stores the emitter and rejects the run if the
 * write-contacts permission is missing, if the device is roaming while trust is off, or if there
 * is no network. It then builds the interrupt controller and runs performRestore, which blocks
 * through five steps in order: COLLECTING writes an update file from the book hrefs, UPLOADING
 * sends it, PROCESSING polls the server until the update is done, DOWNLOADING fetches the book and
 * its card file, and ADDING parses, filters and saves the cards. The emitter is shared state, and
 * disposing it is the cancel signal that is checked between steps and inside the wait loop. The
 * inner callback classes reach private members through the static bridge methods.
 */
package com.evsatro.cloudikecontacts.core.bookfetch;

import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.api.dto.BookNewUpdate;
import com.evsatro.cloudikecontacts.api.dto.LinkDto;
import com.evsatro.cloudikecontacts.api.dto.UpdateResp;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.DeviceInRoamingException;
import com.evsatro.cloudikecontacts.core.bookremote.BookCardRepository;
import com.evsatro.cloudikecontacts.core.dto.BookContactCard;
import com.evsatro.cloudikecontacts.core.dto.BookItem;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.cloudikecontacts.core.prefs.Preferences;
import com.evsatro.cloudikecontacts.core.tools.ContactParser;
import com.evsatro.cloudikecontacts.core.tools.ContactsCreator;
import com.evsatro.cloudikecontacts.core.tools.DateParser;
import com.evsatro.cloudikecontacts.core.tools.InternalDownloader;
import com.evsatro.cloudikecontacts.core.tools.InterruptController;
import com.evsatro.cloudikecontacts.core.tools.LocalFileStorage;
import com.evsatro.cloudikecontacts.core.tools.UploadProgressListener;
import com.evsatro.cloudikecontacts.core.uploader.UpdateRequest;
import com.evsatro.cloudikecontacts.util.NetworkUtil;
import com.evsatro.cloudikecontacts.util.PermissionUtils;
import com.evsatro.logging.Logger2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import okhttp3.MediaType;

public final class RestoreOnSubscribe implements ObservableOnSubscribe<ContactsRestorer.RestoreState> {
    public static final Companion Companion = new Companion(null);
    /**
     * The only permission checked before any network work; if it is missing, the stream ends with
     * an IllegalStateException.
     */
    private static final List<String> PERMISSIONS = CollectionsKt.listOf("android.permission.WRITE_CONTACTS");

    /** Forwards progress events of the contacts creator to the progress counter. */
    static final class ProgressForwarder extends Lambda implements Function1 {
        /**
         * Receives one advance for every progress event from the contacts creator.
         */
        private final ProgressCounter counter;

        ProgressForwarder(ProgressCounter progressCounter) {
            super(1);
            this.counter = progressCounter;
        }

        @Override
        public Object invoke(Object progress) {
            // The reported fraction is unboxed here but is then ignored.
            onProgress(((Number) progress).floatValue());
            return Unit.INSTANCE;
        }

        /**
         * Each creator emission counts as one processed card, whatever value it carries.
         */
        public final void onProgress(float progress) {
            this.counter.advance();
        }
    }

    /** Counts processed cards and publishes the ADDING progress. */
    static final class ProgressCounter extends Lambda implements Function0 {
        /**
         * Owner whose emitter receives the ADDING progress.
         */
        private final RestoreOnSubscribe owner;
        /**
         * Running count of processed cards, shared with the skip callback so that saved and
         * skipped cards share one total.
         */
        private final Ref.FloatRef doneCount;
        private final Ref.FloatRef progressRef;
        /**
         * Sum of live and deleted card counts from the book, so that every card, kept or skipped,
         * moves the bar.
         */
        private final int total;

        ProgressCounter(RestoreOnSubscribe restoreOnSubscribe, Ref.FloatRef doneCount, Ref.FloatRef progressRef, int total) {
            super(0);
            this.owner = restoreOnSubscribe;
            this.doneCount = doneCount;
            this.progressRef = progressRef;
            this.total = total;
        }

        @Override
        public Object invoke() {
            advance();
            return Unit.INSTANCE;
        }

        /**
         * Example: with total 40 and doneCount 10, the eleventh call publishes 11 / 40 = 0.275;
         * with total 0 the float division gives Infinity rather than throwing.
         */
        public final void advance() {
            this.doneCount.element += (float) 1;
            this.progressRef.element = this.doneCount.element / this.total;
            RestoreOnSubscribe.publishStateFor(this.owner, ContactsRestorer.RestoreStep.ADDING, this.progressRef.element);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker gVar) {
            this();
        }
    }

    /**
     * Assigned only in subscribe; every read checks for null and throws
     * UninitializedPropertyAccessException, so no other method may run before subscribe.
     */
    private ObservableEmitter<ContactsRestorer.RestoreState> emitter;
    /**
     * Created only after the permission, roaming and network checks pass, so the early error paths
     * never build it.
     */
    private InterruptController interruptedController;
    private final List<BookItem> bookList;
    /**
     * Collects the creator-progress and card-parser subscriptions; it is disposed at the end of
     * performRestore.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables;

    public RestoreOnSubscribe(List<BookItem> list) {
        Intrinsics.checkNotNullParameter(list, "bookList");
        this.bookList = list;
        this.disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    // Accessors used by the callback classes.
    public static final ObservableEmitter getEmitter(RestoreOnSubscribe restoreOnSubscribe) {
        // Bridge for the inner callback classes; it throws if subscribe has not yet stored the
        // emitter.
        ObservableEmitter<ContactsRestorer.RestoreState> emitter = restoreOnSubscribe.emitter;
        if (emitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emitter");
        }
        return emitter;
    }

    /**
     * Lets the per-batch handler call the private filterCards with the update response and the
     * skip callback.
     */
    public static final List filterCardsFor(RestoreOnSubscribe restoreOnSubscribe, List list, UpdateResp updateResp,
            Function0 onSkipped) {
        return restoreOnSubscribe.filterCards(list, updateResp, onSkipped);
    }

    /**
     * Used by the progress classes to emit a Processing state on the owner's emitter.
     */
    public static final void publishStateFor(RestoreOnSubscribe restoreOnSubscribe,
            ContactsRestorer.RestoreStep restoreStep, float progress) {
        restoreOnSubscribe.publishState(restoreStep, progress);
    }

    public static final boolean isCancelledFor(RestoreOnSubscribe restoreOnSubscribe) {
        return restoreOnSubscribe.isCancelled();
    }

    /**
     * Each failed check calls onError once and returns, so later checks and the restore itself
     * never run.
     */
    @Override
    public void subscribe(ObservableEmitter<ContactsRestorer.RestoreState> newEmitter) {
        Intrinsics.checkNotNullParameter(newEmitter, "e");
        Logger2.getLogger().info("CnRestoreOnSubs", "Starting restore from books: " + this.bookList);
        this.emitter = newEmitter;

        if (!PermissionUtils.hasAllPermissions(ContactManager.instance.getContext(), PERMISSIONS)) {
            Logger2.getLogger().warn("CnRestoreOnSubs", "Permission denied, finished: " + PERMISSIONS);
            ObservableEmitter emitter = this.emitter;
            if(emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError(new IllegalStateException("Permission denied"));
            return;
        }

        // Roaming blocks the run only while trust is disabled; with trust enabled the roaming
        // state is not consulted.
        if (!ContactManager.instance.getTrustEnabled() && NetworkUtil.isRoaming()) {
            Logger2.getLogger().warn("CnRestoreOnSubs", "break. Reason: device in roaming!");
            ObservableEmitter emitter = this.emitter;
            if (emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError(new DeviceInRoamingException());
            return;
        }

        // A missing connection is reported as UnknownHostException, the same type a failed name
        // lookup would raise.
        if (!NetworkUtil.isNetworkConnected(ContactManager.instance.getContext())) {
            Logger2.getLogger().warn("CnRestoreOnSubs", "break. Reason: no connection!");
            ObservableEmitter emitter = this.emitter;
            if (emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError(new UnknownHostException());
            return;
        }

        // Built only after the checks pass. The export writer, downloader and creator poll it, so
        // they stop once the emitter's isDisposed() reports true.
        this.interruptedController = new InterruptController() {
            @Override
            public boolean isInterrupted() {
                return getEmitter(RestoreOnSubscribe.this).isDisposed();
            }
        };

        // Any exception from the blocking steps ends the stream with that exception, unless the
        // emitter is already disposed, in which case it is only logged.
        try {
            performRestore();
        } catch (Exception e) {
            Logger2.getLogger().info("CnRestoreOnSubs", "Restore error", (Throwable) e);
            if (isCancelled()) {
                return;
            }
            ObservableEmitter emitter = this.emitter;
            if (emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError((Throwable) e);
        }
    }

    private final void performRestore() throws IOException {
        String str = "CnRestoreOnSubs";

        // Starts COLLECTING at 0 before the export file is written.
        publishState(ContactsRestorer.RestoreStep.COLLECTING, 0.0f);
        Collection<BookItem> collection = this.bookList;
        Collection<String> arrayList = new ArrayList<>();
        // Books with no links object or a null href are dropped; the rest keep their input order.
        for (BookItem bookItem : collection) {
            BookItem.Links links = bookItem.getLinks();
            String href = links == null ? null : links.getHref();
            if (href != null) {
                arrayList.add(href);
            }
        }
        List list = (List) arrayList;
        // The same "restore" name is used later for the download file and for backupDirectory.
        File prepareFile = LocalFileStorage.INSTANCE.prepareFile(LocalFileStorage.StoredFileType.Update, "restore");
        List a = CollectionsKt.emptyList();
        // The export is built from the collected href list and the literal "union"; the other
        // arguments are passed as shown.
        BookNewUpdate bookUpdateExport = new BookNewUpdate(0, "union", a, list, 1, null);
        InterruptController interruptController = this.interruptedController;
        if (interruptController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("interruptedController");
        }
        // Forwards the writer's fraction unchanged as COLLECTING progress.
        final class CollectProgressListener extends Lambda implements Function1 {
            CollectProgressListener() {
                super(1);
            }

            @Override
            public Object invoke(Object progress) {
                onProgress(((Number) progress).floatValue());
                return Unit.INSTANCE;
            }

            public final void onProgress(float progress) {
                publishStateFor(RestoreOnSubscribe.this, ContactsRestorer.RestoreStep.COLLECTING, progress);
            }
        }
        // Writes the export file and polls the interrupt controller, so a disposed emitter can
        // stop the write.
        bookUpdateExport.writeTo(prepareFile, interruptController, new CollectProgressListener());
        MediaType b = MediaType.parse("application/offset+octet-stream");
        // MediaType.parse returns null for a malformed type; this check throws instead of passing
        // null on.
        Intrinsics.checkNotNull(b);
        // Read after writeTo, so the upload listener sees the final file size as its total.
        long length = prepareFile.length();
        UpdateRequest.ProgressListener progressListener =
                new UploadProgressListener(0L, length, str);
        // The body is the whole prepared file, starting at offset 0.
        UpdateRequest updateRequest = new UpdateRequest(b, prepareFile, 0L, progressListener);
        if (isCancelled()) {
            return;
        }
        // The book hash is fetched synchronously and sent with the upload; cancellation is checked
        // before and after this network call.
        String checkBooks = checkBooks();
        if (isCancelled()) {
            return;
        }
        // -1 is published in place of a fraction for steps that report no measured progress.
        publishState(ContactsRestorer.RestoreStep.UPLOADING, -1.0f);
        // Blocks the subscribing thread until the server answers; an error here is thrown and
        // reaches the catch in subscribe.
        final UpdateResp updateResp = (UpdateResp) ContactManager.instance.getApiService()
                .createUpdate(ContactManager.instance.getToken(), ContactManager.instance.getUserProfileId(), checkBooks, updateRequest)
                .blockingGet();
        String updateId = updateResp.getUpdateId();
        Logger2.getLogger().debug(str, "sendUpdate> success. UpdateId= " + updateId);
        if (isCancelled()) {
            return;
        }
        publishState(ContactsRestorer.RestoreStep.PROCESSING, -1.0f);
        Logger2.getLogger().debug(str, "waitForApplyUpdate> id= " + updateId);
        // Returns false both for cancellation and for a failed update, so cancellation is tested
        // first and a cancel is not reported as "Update error".
        boolean waitForUpdate = waitForUpdate(updateId);
        if (isCancelled()) {
            return;
        }
        if (!waitForUpdate) {
            ObservableEmitter emitter = this.emitter;
            if (emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError(new IllegalStateException("Update error"));
            return;
        }
        Logger2.getLogger().debug(str, "waitForApplyUpdate> success");
        publishState(ContactsRestorer.RestoreStep.DOWNLOADING, -1.0f);
        // Fetches the book for this device after the update is applied, so its counts and data
        // link reflect the merged result.
        BookDto bookDto = (BookDto) new BookCardRepository().fetchBook(BookCardRepository.Companion.getDeviceId()).blockingGet();
        Preferences prefs = ContactManager.getPrefs();
        // A cardsUpdatedAt value that does not parse is stored as 0.
        Long cardsUpdated = DateParser.INSTANCE.parseToMillis(bookDto.getCardsUpdatedAt());
        prefs.setCardsUpdated(cardsUpdated != null ? cardsUpdated.longValue() : 0L);
        String cardsHref = null;
        BookDto.Links links = bookDto.getLinks();
        if (links != null) {
            LinkDto data = links.getData();
            if (data != null) {
                cardsHref = data.getHref();
            }
        }
        // Both a missing link chain and an empty href end the run here, before any file is
        // prepared.
        if (cardsHref == null || cardsHref.length() == 0) {
            ObservableEmitter emitter = this.emitter;
            if (emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError(new IllegalStateException("Cards data not found!"));
            return;
        }
        File cardsFile = LocalFileStorage.INSTANCE.prepareFile(LocalFileStorage.StoredFileType.Download, "restore");
        String download = cardsFile.getPath();
        Intrinsics.checkNotNullExpressionValue(download, "cardsFileUrl.path");
        InterruptController downloadInterruptController = this.interruptedController;
        if (downloadInterruptController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("interruptedController");
        }
        // Downloads the card data to the local file and polls the same interrupt controller; false
        // means the download failed.
        boolean downloaded = new InternalDownloader(cardsHref, download, downloadInterruptController).download();
        if (isCancelled()) {
            return;
        }
        if (!downloaded) {
            ObservableEmitter emitter = this.emitter;
            if (emitter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emitter");
            }
            emitter.onError(new IllegalStateException("Download cards for restore failed!"));
            return;
        }
        Logger2.getLogger().debug(str, "downloadCards> success");
        // Deleted cards are counted because filterCards reports every skipped card through the
        // same counter. Example: 30 live and 10 deleted cards give 40, and each of the 40 advances
        // the bar once.
        int cardsCount = bookDto.getCardsCount() + bookDto.getDeletedCardsCount();
        Ref.FloatRef doneCount = new Ref.FloatRef();
        doneCount.element = 0.0f;
        Ref.FloatRef progressRef = new Ref.FloatRef();
        final ProgressCounter counter = new ProgressCounter(this, doneCount, progressRef, cardsCount);
        InterruptController creatorInterruptController = this.interruptedController;
        if (creatorInterruptController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("interruptedController");
        }
        final ContactsCreator creator = new ContactsCreator(creatorInterruptController);
        // Registered before parsing starts so that no creator progress is missed; the subscription
        // lives in disposables.
        io.reactivex.rxkotlin.DisposableKt.plusAssign(this.disposables,
                creator.getProgress().subscribe(progress -> new ProgressForwarder(counter).invoke(progress)));
        // Resets the bar to 0 before the first batch arrives.
        publishState(ContactsRestorer.RestoreStep.ADDING, 0.0f);
        ContactParser contactParser = new ContactParser(cardsFile);
        io.reactivex.disposables.CompositeDisposable disposables = this.disposables;
        // The parser acts as the source and emits lists of cards read from the downloaded file.
        io.reactivex.Observable observable = io.reactivex.Observable.create((ObservableOnSubscribe) contactParser);
        Intrinsics.checkNotNullExpressionValue(observable, "Observable.create(contactParser)");
        // Handles one batch: it drops skipped cards, checks for cancel, then saves the rest
        // through the shared creator.
        final class CardsHandler extends Lambda implements Function1 {
            CardsHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object cards) {
                onCards((List) cards);
                return Unit.INSTANCE;
            }

            public final void onCards(List<BookContactCard> bookCards) {
                RestoreOnSubscribe restoreOnSubscribe = RestoreOnSubscribe.this;
                Intrinsics.checkNotNullExpressionValue(bookCards, "bookCards");
                // Every batch is compared against the same upload response, captured once before
                // parsing.
                UpdateResp sendUpdateResponse = updateResp;
                Intrinsics.checkNotNullExpressionValue(sendUpdateResponse, "sendUpdateResponse");
                final class SkippedCardCounter extends Lambda implements Function0 {
                    SkippedCardCounter() {
                        super(0);
                    }

                    @Override
                    public Object invoke() {
                        onSkipped();
                        return Unit.INSTANCE;
                    }

                    /**
                     * A skipped card advances the bar just as a saved one does, so the bar can
                     * reach 1 when every card is filtered out.
                     */
                    public final void onSkipped() {
                        counter.advance();
                    }
                }
                List filterCards = filterCardsFor(restoreOnSubscribe, bookCards, sendUpdateResponse,
                        new SkippedCardCounter());
                // Checked after filtering so that a cancel does not start a save for this batch.
                if (isCancelledFor(RestoreOnSubscribe.this)) {
                    return;
                }
                // A failed save emits an error on the restore stream; this handler does not stop
                // the parser itself.
                if (!creator.saveCards(filterCards)) {
                    getEmitter(RestoreOnSubscribe.this).onError(new IllegalStateException("Create contacts failed!"));
                }
            }
        }
        Function1 onNext = new CardsHandler();
        final class CompletionHandler extends Lambda implements Function0 {
            CompletionHandler() {
                super(0);
            }

            @Override
            public Object invoke() {
                onComplete();
                return Unit.INSTANCE;
            }

            /**
             * Publishes ADDING at exactly 1.0 before completing, whatever fraction the counter
             * reached.
             */
            public final void onComplete() {
                publishStateFor(RestoreOnSubscribe.this, ContactsRestorer.RestoreStep.ADDING, 1.0f);
                getEmitter(RestoreOnSubscribe.this).onComplete();
                Logger2.getLogger().info("BookNewUpdate", "Contact fetch process completed");
            }
        }
        Function0<Unit> onComplete = new CompletionHandler();
        final class ErrorHandler extends Lambda implements Function1 {
            ErrorHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }

            /**
             * Parser errors go to the restore stream's onError and are then logged.
             */
            public final void onError(Throwable it) {
                Intrinsics.checkNotNullParameter(it, "it");
                getEmitter(RestoreOnSubscribe.this).onError(it);
                Logger2.getLogger().info("BookNewUpdate", "The process of fetching the contact failed", it);
            }
        }
        // subscribeBy takes its callbacks in the order onError, onComplete, onNext.
        io.reactivex.rxkotlin.DisposableKt.plusAssign(disposables, io.reactivex.rxkotlin.SubscribersKt.subscribeBy(observable, new ErrorHandler(), onComplete, onNext));
        LocalFileStorage.INSTANCE.backupDirectory("restore");
        // Disposes both the creator-progress and the parser subscriptions once subscribeBy
        // returns.
        this.disposables.dispose();
    }

    /**
     * Cancellation means only that the downstream disposed the emitter; every positive check is
     * logged.
     */
    private final boolean isCancelled() {
        String str = "emitter";
        ObservableEmitter emitter = this.emitter;
        if (emitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException(str);
        }
        if (!emitter.isDisposed()) {
            return false;
        }
        Logger2.getLogger().debug("CnRestoreOnSubs", "task cancelled");
        return true;
    }

    /**
     * Every progress event is wrapped as a Processing state carrying the step and its fraction.
     */
    private final void publishState(ContactsRestorer.RestoreStep restoreStep, float progress) {
        ObservableEmitter emitter = this.emitter;
        if (emitter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emitter");
        }
        emitter.onNext(new ContactsRestorer.RestoreState.Processing(restoreStep, progress));
    }

    /**
     * Blocks for the book hash; a null result fails the Kotlin check with an exception instead of
     * returning null.
     */
    private final String checkBooks() {
        Object a = new BookCardRepository().fetchBookHash().blockingGet();
        Intrinsics.checkNotNullExpressionValue(a, "booksRepository.checkBook().blockingGet()");
        return (String) a;
    }

    /**
     * Polls roughly every 5 seconds until the server marks the update done. The result is true
     * only when the update is done with status 200; example: done with status 500 returns false,
     * and a cancel during the wait or after a poll also returns false.
     */
    private final boolean waitForUpdate(String str) {
        boolean isDone;
        boolean succeeded;
        do {
            if (waitWithCancel(5L)) {
                return false;
            }
            UpdateResp updateResp = (UpdateResp) ContactManager.instance.getApiService()
                    .getUpdate(ContactManager.instance.getToken(), ContactManager.instance.getUserProfileId(),
                            BookCardRepository.Companion.getDeviceId(), str)
                    .blockingGet();
            Logger2.getLogger().debug("CnRestoreOnSubs", "waitForApplyUpdate> state= " + updateResp.getState() + ", status= " + updateResp.getResult().getStatus());
            isDone = updateResp.isDone();
            succeeded = updateResp.isDone() && updateResp.getResult().getStatus() == 200;
            if (isCancelled()) {
                return false;
            }
        } while (!isDone);
        return succeeded;
    }

    /** Sleeps in 10 ms steps for delay * 100 steps; returns true as soon as the emitter is disposed. */
    private final boolean waitWithCancel(long delay) {
        // Example: delay 5 gives 500 steps, and since the step is compared after each sleep, the
        // loop sleeps 501 times (about 5.01 s) before returning false. A negative delay returns
        // false at once without sleeping. An InterruptedException from sleep is rethrown
        // unchanged.
        try {
            long steps = delay * 100;
            long step = 0L;
            if (0L <= steps) {
                while (true) {
                    Thread.sleep(10L);
                    ObservableEmitter emitter = this.emitter;
                    if (emitter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("emitter");
                    }
                    if (emitter.isDisposed()) {
                        Logger2.getLogger().info("CnRestoreOnSubs", "Cancel detected while sleeping for delay");
                        return true;
                    }
                    if (step == steps) {
                        return false;
                    }
                    step += 1L;
                }
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the contacts that still need saving and calls aVar once for every dropped card.
     */
    private final List<ContactItem> filterCards(List<BookContactCard> list, UpdateResp updateResp, Function0<Unit> aVar) {
        Logger2.getLogger().debug("CnRestoreOnSubs", "filterCards> update created: " + updateResp.getCreatedAt());
        Collection<BookContactCard> collection = list;
        final Collection destination = new ArrayList();
        for (BookContactCard bookContactCard : collection) {
            String str = "CnRestoreOnSubs";
            CharSequence deleted = bookContactCard.getBookCard().getDeleted();
            ContactItem item = null;
            // The deleted check comes first, so a deleted card whose created value also matches is
            // counted only once.
            if (deleted != null && deleted.length() != 0) {
                aVar.invoke();
                Logger2.getLogger().debug(str, "filterCards> skip: deleted. Hash: " + bookContactCard.getHash() + ". Card: " + ContactItemFormatter.shortDescription(bookContactCard.getBookCard().getCard()));
            } else if (Intrinsics.areEqual((Object) bookContactCard.getBookCard().getCreated(), (Object) updateResp.getCreatedAt())) {
                aVar.invoke();
                Logger2.getLogger().debug(str, "filterCards> skip: exist. Hash: " + bookContactCard.getHash() + ". Card: " + ContactItemFormatter.shortDescription(bookContactCard.getBookCard().getCard()));
            } else {
                Logger2.getLogger().debug(str, "filterCards> needRestore. Hash: " + bookContactCard.getHash() + ". Card: " + ContactItemFormatter.shortDescription(bookContactCard.getBookCard().getCard()));
                // Only this branch sets item, so the null check below adds kept cards alone.
                item = bookContactCard.getBookCard().getCard();
            }
            if (item != null) {
                destination.add(item);
            }
        }
        List list2 = (List) destination;
        Logger2.getLogger().debug("CnRestoreOnSubs", "filterCards> need restore: " + list2.size() + " / " + list.size());
        return list2;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable escape as itself; the RuntimeException
        // return type is never produced and only lets the caller end its catch block with throw.
        throw (T) thrown;
    }
}
