/*
 * Gives the UI its view of the remote file tree. listDirectory wraps a DirectoryContentObservable
 * and sorts each emission by the chosen SortOrder. fetchDirectory runs a FileTreeSync on the io
 * scheduler and shares one Completable per path through the inFlight map until FetchCompletion or
 * FetchErrorHandler removes it; each success ticks the changes subject. searchFiles pages through
 * the remote search API for each debounced query, and refreshPath fires an ItemMetaSyncer without
 * waiting for it.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.api.RestHelper;
import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.api.model.SearchResult;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.realm.Realm;

import java.io.Closeable;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FileBrowser {
    public static final Companion Companion = new Companion(null);
    /**
     * Maps a directory path to the subject returned to callers and the disposable of its running
     * sync. Code guards it by synchronizing on the map itself, both here and in the fetch
     * callbacks that reach it through access$getInFlight$p.
     */
    private final Map<String, Pair<Completable, Disposable>> inFlight = new LinkedHashMap();
    private final Lazy<FilesApi> apiService;
    /**
     * Emits Unit after each successful fetch. FetchCompletion synchronizes on it before onNext
     * because a subject expects serialized calls.
     */
    private final Subject<Unit> changes;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Each constant carries a comparator from FileComparators, and SortMapper applies that
     * comparator to every emitted listing.
     */
    public static enum SortOrder {
        NO_SORTING(FileComparators.INSTANCE.unsortedComparator()),
        NAME_ASC_DIR_FIRST(FileComparators.INSTANCE.nameComparator()),
        TYPE_ASC_DIR_FIRST(FileComparators.INSTANCE.iconTypeComparator()),
        MODIFIED_DESC_DIR_FIRST(FileComparators.INSTANCE.modifiedAtComparator()),
        SIZE_DESC_DIR_FIRST(FileComparators.INSTANCE.sizeComparator());
        
        private final Comparator<FileItem> comparator;

        public final Comparator<FileItem> getComparator() {
            return this.comparator;
        }

        private SortOrder(Comparator<FileItem> comparator) {
            this.comparator = comparator;
        }
    }

    /**
     * Default-argument bridge. When bit 2 of mask is set, as with mask 2 or 3, sortOrder becomes
     * NO_SORTING; dirPath has no default.
     */
    public static Observable listDirectory$default(FileBrowser fileBrowser, String dirPath, SortOrder sortOrder, int mask, Object marker) {
        if ((mask & 2) != 0) {
            sortOrder = SortOrder.NO_SORTING;
        }
        return fileBrowser.listDirectory(dirPath, sortOrder);
    }

    public FileBrowser() {
        PublishSubject<Unit> subject = PublishSubject.create();
        Intrinsics.checkExpressionValueIsNotNull(subject, "PublishSubject.create()");
        this.changes = subject;
        // Lazy, so no HTTP client is built until getApi is first called.
        this.apiService = LazyKt.lazy(ApiServiceFactory.INSTANCE);
    }

    public static final Map access$getInFlight$p(FileBrowser fileBrowser) {
        return fileBrowser.inFlight;
    }

    public final Subject<Unit> getChanges() {
        return this.changes;
    }

    /**
     * Runs RootCreator in a transaction on FileManager's realm, then closes the realm. On failure
     * it closes with the error attached and rethrows.
     */
    public final void ensureRootDirectory() {
        Closeable realm = (Closeable) FileManager.Companion.getInstance().getRealm();
        Throwable th = null;
        try {
            ((Realm) realm).executeTransaction((Realm.Transaction) RootCreator.INSTANCE);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(realm, error);
            }
        }
        CloseableKt.closeFinally(realm, th);
    }

    public final Observable<List<FileItem>> listDirectory(String dirPath) {
        return listDirectory(dirPath, SortOrder.NO_SORTING);
    }

    public final Observable<List<FileItem>> listDirectory(String dirPath, SortOrder sortOrder) {
        Intrinsics.checkParameterIsNotNull(dirPath, "dirPath");
        Intrinsics.checkParameterIsNotNull(sortOrder, "sort");
        // SortMapper re-sorts every emitted list; NO_SORTING still passes through sortedWith using
        // its own comparator.
        Observable<List<FileItem>> observable = Observable.create(new DirectoryContentObservable(dirPath)).map(new SortMapper(sortOrder));
        Intrinsics.checkExpressionValueIsNotNull(observable, "Observable.create(Direct…edWith(sort.comparator) }");
        return observable;
    }

    public final Completable fetchDirectory(String dirPath) {
        Completable completable;
        Intrinsics.checkParameterIsNotNull(dirPath, "dirPath");
        // Lookup and insert happen under one lock, so concurrent calls for the same path share one
        // Completable and start only one sync.
        synchronized (this.inFlight) {
            Pair pair = this.inFlight.get(dirPath);
            if (pair == null) {
                CompletableSubject subject = CompletableSubject.create();
                Intrinsics.checkExpressionValueIsNotNull(subject, "CompletableSubject.create()");
                // Callers get the subject, not this chain, so a late subscriber still sees the
                // completion or error. Disposing a caller's subscription does not cancel the sync.
                Disposable disposable = Completable.create(new FileTreeSync(dirPath)).subscribeOn(Schedulers.io()).subscribe(new FetchCompletion(subject, this, dirPath), new FetchErrorHandler(subject, this, dirPath));
                Intrinsics.checkExpressionValueIsNotNull(disposable, "Completable.create(Fetch…                        )");
                pair = new Pair(subject, disposable);
                this.inFlight.put(dirPath, pair);
            }
            // For a new path this is the subject just created; for a path already in flight, it is
            // the existing one.
            completable = (Completable) pair.getFirst();
        }
        return completable;
    }

    public final Observable<List<FileItem>> searchFiles(Observable<String> queryStringSource, final String searchPath) {
        Intrinsics.checkParameterIsNotNull(queryStringSource, "queryStringSource");
        Intrinsics.checkParameterIsNotNull(searchPath, "searchPath");
        // Waits for 300 ms of quiet and drops repeats of the same query; switchMap then emits only
        // the latest query's results.
        Observable<List<FileItem>> result = queryStringSource.observeOn(Schedulers.computation()).debounce(300L, TimeUnit.MILLISECONDS).distinctUntilChanged().switchMap(new Function<String, ObservableSource<? extends List<FileItem>>>() {
            @Override
            public ObservableSource<? extends List<FileItem>> apply(String queryString) {
                Intrinsics.checkParameterIsNotNull(queryString, "queryString");
                Logger2.getLogger().debug("FsBrwsr", "Querying for string: '" + queryString + "'");
                List empty = CollectionsKt.emptyList();
                // Empty and one-character queries give an empty list without calling the API.
                if (queryString.length() <= 1) {
                    return (ObservableSource) Observable.just(empty);
                }
                int offset = 0;
                // Keyed by path, so an entry returned on two pages is kept once: it stays in its
                // first position but takes the later item.
                Map results = new LinkedHashMap();
                // Page through the results, 500 at a time, until the last page
                while (true) {
                    SearchResult searchResult;
                    try {
                        // blockingGet waits on this computation thread for each page of up to 500.
                        // A failed request is logged and then replaced by a result flagged as the
                        // last page, which ends the loop with what was already gathered.
                        searchResult = (SearchResult) RestHelper.withRetry(FileBrowser.this.getApi().searchFiles(FileManager.Companion.getInstance().getToken(), queryString, searchPath, offset, 500))
                                .doOnError((Consumer) SearchErrorLogger.INSTANCE).onErrorReturnItem(new SearchResult(null, true, 1, null)).subscribeOn(Schedulers.io()).blockingGet();
                    } catch (Throwable th) {
                        // Only a throwable whose cause is an InterruptedException is absorbed and
                        // treated as a last page. Any other throwable propagates and errors the
                        // search stream.
                        if (!(th.getCause() instanceof InterruptedException)) {
                            throw th;
                        }
                        Logger2.getLogger().debug("FsBrwsr", "Interruption detected while receiving search results");
                        searchResult = new SearchResult(null, true, 1, null);
                    }
                    for (ApiFileEntry apiFileEntry : searchResult.getContent()) {
                        Pair pair = TuplesKt.to(apiFileEntry.getPath(), FileItem.Companion.fromApiEntry(apiFileEntry));
                        results.put(pair.getFirst(), pair.getSecond());
                    }
                    // The offset advances by the number of items actually received: full pages of
                    // 500 give offsets 0, 500, 1000.
                    if (!searchResult.getIsLastPage()) {
                        offset += searchResult.getContent().size();
                    } else if (results.isEmpty()) {
                        return (ObservableSource) Observable.just(empty);
                    } else {
                        return (ObservableSource) Observable.create(new FsSearchBuilder(results));
                    }
                }
            }
        }).observeOn(AndroidSchedulers.mainThread());
        Intrinsics.checkExpressionValueIsNotNull(result, "queryStringSource\n      …dSchedulers.mainThread())");
        return result;
    }

    public final void refreshPath(String filePath) {
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        // The returned disposable is not kept, so the refresh can be neither cancelled nor
        // awaited.
        Completable.create(new ItemMetaSyncer(filePath)).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * The first call triggers ApiServiceFactory, and later calls return the same FilesApi.
     */
    public final FilesApi getApi() {
        return (FilesApi) this.apiService.getValue();
    }
}
