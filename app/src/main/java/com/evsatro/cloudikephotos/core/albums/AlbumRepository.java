/*
 * Gives the app's album data from the local database as paged Rx lists, and starts backend fetches
 * that write into that database. refreshAlbums runs AlbumsFetcher for the album list, and every
 * caller during one run shares a single CompletableSubject. getAlbum runs AlbumContentFetcher for
 * one album, and callers asking for the same id share one SingleSubject through albumSingles. The
 * repository's monitor guards fetchSubject, while albumSingles has its own lock. The service is
 * built on first use; the database is built in the constructor, because the constructor already
 * asks for the album DAO.
 */
package com.evsatro.cloudikephotos.core.albums;

import androidx.arch.core.util.Function;
import androidx.paging.DataSource;
import androidx.paging.PagedList;
import androidx.paging.RxPagedListBuilder;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.combined.AlbumWithCover;
import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.SingleSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class AlbumRepository {

    private final boolean debugMode;
    private final String logTag;
    /**
     * Created by ServiceProvider when getService is first called.
     */
    private final Lazy lazyService;
    private final Lazy lazyDatabase;
    /**
     * Volatile because cancelRefresh reads it without taking the repository lock.
     */
    private volatile Disposable fetchDisposable;
    /**
     * Null when no list fetch is running. Written only under the repository monitor, by
     * refreshAlbums, its doOnDispose action, CancelFetchAction and FetchErrorHandler.
     */
    private volatile CompletableSubject fetchSubject;
    private final Observable<PagedList<AlbumItem>> albumPages;
    private final AlbumOperations dataSourceFactory;
    /**
     * Maps an album id to the shared result Single and the Disposable of the fetch behind it. An
     * entry lives only while that fetch runs, and every access is synchronized on the map.
     */
    private final Map<String, Pair<Single<AlbumItem>, Disposable>> albumSingles;

    /**
     * The forBroadcast flag is stored as debugMode and picks the log suffix, the database and the
     * profile used by the fetchers.
     */
    public AlbumRepository(boolean forBroadcast) {
        this.debugMode = forBroadcast;
        this.logTag = "PhAlbums" + ModeSuffix.getSuffix(this.debugMode);
        Lazy<PhotoApi> lazyService = LazyKt.lazy(new ServiceProvider());
        this.lazyService = lazyService;
        Map<String, Pair<Single<AlbumItem>, Disposable>> albumSingles = new LinkedHashMap<>();
        this.albumSingles = albumSingles;
        this.dataSourceFactory = new AlbumOperations(this.debugMode);
        Lazy<PhotoDatabase> lazyDatabase = LazyKt.lazy(new DatabaseProvider());
        this.lazyDatabase = lazyDatabase;

        // Converts each loaded page of joined album rows into UI items. The log line shows which
        // thread the paging library ran it on.
        Function<List<AlbumWithCover>, List<AlbumItem>> function = new Function<List<AlbumWithCover>, List<AlbumItem>>() {
            @Override
            public List<AlbumItem> apply(List<AlbumWithCover> in) {
                ArrayList<AlbumItem> out = new ArrayList<>(in.size());
                for (AlbumWithCover source : in) {
                    out.add(source.toAlbumItem());
                }
                Logger2.getLogger().verbose(logTag, "Mapped " + out.size() + " albums on thread " + Thread.currentThread().getName());
                return out;
            }
        };

        // mapByPage applies the function to every page the DataSource loads, so rows are converted
        // as pages are loaded.
        DataSource.Factory<Integer, AlbumItem> factory =
                getDatabase().albumDao().loadAllAlbums().mapByPage(function);

        // Loads 300 items at first, then 100 per page. With placeholders on, the list reports its
        // full size and holds nulls for items not yet loaded.
        PagedList.Config pagedConfig = (new PagedList.Config.Builder()).setPageSize(100)
                .setInitialLoadSizeHint(300)
                .setEnablePlaceholders(true)
                .build();
        // Built once here, so every caller of getAlbumPages shares the same observable.
        this.albumPages = (new RxPagedListBuilder<>(factory, pagedConfig)).buildObservable();
    }

    public final Observable<PagedList<AlbumItem>> getAlbumPages() {
        return albumPages;
    }

    public final AlbumOperations getDataSourceFactory() {
        return dataSourceFactory;
    }

    /**
     * Unlike albumPages, this builds a new paged observable on every call, one per album id.
     */
    public final Observable<PagedList<PhotoItem>> getAlbumPhotos(String albumId) {
        Function<List<TimelineItem>, List<PhotoItem>> function = new Function<List<TimelineItem>, List<PhotoItem>>() {
            @Override
            public List<PhotoItem> apply(List<TimelineItem> in) {
                ArrayList<PhotoItem> out = new ArrayList<>(in.size());
                for (TimelineItem source : in) {
                    out.add(source.toPhotoItem());
                }
                Logger2.getLogger().verbose(logTag, "Mapped " + out.size() + " photos on thread " + Thread.currentThread().getName());
                return out;
            }
        };

        DataSource.Factory<Integer, PhotoItem> factory =
                getDatabase().albumContentDao().loadAlbumPhotos(albumId).mapByPage(function);

        PagedList.Config pagedConfig = (new PagedList.Config.Builder()).setPageSize(100)
                .setInitialLoadSizeHint(300)
                .setEnablePlaceholders(true)
                .build();

        return (new RxPagedListBuilder<>(factory, pagedConfig)).buildObservable();
    }

    // ------ Fetch albums ------------------------------------------------------------------

    // Starts a new fetch only when no fetch is running; otherwise returns the running one
    public final synchronized Completable refreshAlbums() {
        // A subject that has completed or failed counts as finished, so the next call starts a new
        // fetch and a new subject.
        CompletableSubject subject = this.fetchSubject;
        if (subject == null || subject.hasComplete() || subject.hasThrowable()) {
            this.fetchSubject = CompletableSubject.create();
            AlbumsFetcher fetcher = new AlbumsFetcher(debugMode, getService(), getDatabase());
            // If the subscription is disposed, for example through cancelRefresh, only
            // fetchSubject is cleared, so the next refreshAlbums starts again.
            Completable completable = Completable.create(fetcher)
                    .subscribeOn(Schedulers.io())
                    .doOnDispose(new Action() {
                        @Override
                        public void run() {
                            synchronized (AlbumRepository.this) {
                                fetchSubject = null;
                            }
                        }
                    });

            Function0<Unit> cancelFetchAction = new CancelFetchAction();

            Function1<Throwable, Unit> onError = new FetchErrorHandler();

            // The fetch is subscribed right here, so it starts even if no caller subscribes to the
            // returned Completable. Completion goes to CancelFetchAction and errors go to
            // FetchErrorHandler, and both settle the shared subject.
            fetchDisposable = SubscribersKt.subscribeBy(completable, onError, cancelFetchAction);
        }

        return fetchSubject;
    }

    public final void cancelRefresh() {
        // Copied to a local so that the null check and the dispose act on the same value.
        Disposable subs = fetchDisposable;
        if (subs != null) {
            subs.dispose();
        }
    }

    // ------ Album content -----------------------------------------------------------------

    // Reuses the fetch already running for the same album, if any
    public final Single<AlbumItem> getAlbum(final String albumId, boolean fullSync) {
        // When a fetch for this id is already running, the existing Single is returned and this
        // call's fullSync is ignored.
        Single<AlbumItem> singleObservable;
        Pair<Single<AlbumItem>, Disposable> pair;
        synchronized (this.albumSingles) {
            pair = this.albumSingles.get(albumId);
            if (pair == null) {
                final SingleSubject<AlbumItem> subject = SingleSubject.create();

                AlbumContentFetcher.RefreshMode refreshMode = fullSync
                        ? AlbumContentFetcher.RefreshMode.FULL
                        : AlbumContentFetcher.RefreshMode.INCREMENTAL;

                final AlbumContentFetcher fetcher = new AlbumContentFetcher(
                        albumId,
                        refreshMode,
                        debugMode,
                        getService(),
                        getDatabase());

                // Subscribed while the map lock is held. subscribeOn(io) makes subscribe return
                // before the fetch runs, and the callbacks remove the entry under this same lock,
                // so removal cannot run before the put below.
                Disposable disposable = Single.create(fetcher)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<AlbumEntity>() {
                            @Override
                            public void accept(AlbumEntity albumEntity) {
                                onAlbumLoaded(albumEntity);
                            }

                            private void onAlbumLoaded(AlbumEntity albumEntity) {
                                // The fetched entity is re-read as a snapshot with its cover, and
                                // a missing snapshot or item becomes an AlbumNotFoundException.
                                AlbumWithCover albumWithCover = getDatabase()
                                        .albumDao()
                                        .loadAlbumSnapshot(albumEntity.getId());
                                AlbumItem albumItem = null;
                                if (albumWithCover != null) {
                                    albumItem = albumWithCover.toAlbumItem();
                                }
                                if (albumItem != null) {
                                    subject.onSuccess(albumItem);
                                } else {
                                    subject.onError(new AlbumNotFoundException(albumEntity.getId()));
                                }
                                // Removing the entry lets the next getAlbum for this id start a
                                // new fetch.
                                synchronized (albumSingles) {
                                    albumSingles.remove(albumId);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                onAlbumError(throwable);
                            }

                            private void onAlbumError(Throwable throwable) {
                                subject.onError(throwable);
                                synchronized (albumSingles) {
                                    albumSingles.remove(albumId);
                                }
                            }
                        });
                // The pair stores the subject, not the source Single, so every caller shares one
                // result and no caller triggers the fetch again.
                pair = new Pair<>(subject, disposable);
                this.albumSingles.put(albumId, pair);
            }

            singleObservable = pair.getFirst();
        }

        return singleObservable;
    }

    public final Single<AlbumItem> loadAlbumFromDb(final String id) {
        // Reads only the local database and never calls the backend. Each subscription runs a new
        // read on the io scheduler.
        Single<AlbumItem> result = Single.create(new SingleOnSubscribe<AlbumItem>() {
            @Override
            public final void subscribe(SingleEmitter<AlbumItem> emitter) {
                AlbumWithCover albumWithCover = getDatabase().albumDao().loadAlbumSnapshot(id);
                if (albumWithCover != null) {
                    AlbumItem item = albumWithCover.toAlbumItem();
                    if (item != null) {
                        emitter.onSuccess(item);
                        return;
                    }
                }
                emitter.onError(new AlbumNotFoundException(id));
            }
        }).subscribeOn(Schedulers.io());
        return result;
    }

    public final void cancelAlbumFetches() {
        synchronized (this.albumSingles) {
            // Disposing a fetch stops AlbumContentFetcher at its next isDisposed check. Clearing
            // the map means later getAlbum calls start new fetches.
            for (Map.Entry<String, Pair<Single<AlbumItem>, Disposable>> entry : this.albumSingles.entrySet()) {
                entry.getValue().getSecond().dispose();
            }
            this.albumSingles.clear();
        }
    }

    public final void clearCache() {
        // Runs on the caller's thread, because no scheduler is applied here.
        getDatabase().albumDao().resetAlbums();
        getDatabase().albumContentDao().clearAll();
        Logger2.getLogger().info(logTag, "Albums cleared");
    }

    private PhotoDatabase getDatabase() {
        return (PhotoDatabase) this.lazyDatabase.getValue();
    }

    public final PhotoApi getService() {
        return (PhotoApi) this.lazyService.getValue();
    }

    /**
     * Supplies the PhotoApi for lazyService. The OkHttp client comes from the shared builder with
     * an added logging interceptor, and Retrofit creates the API from that client.
     */
    private final class ServiceProvider extends Lambda implements Function0 {

        ServiceProvider() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createService();
        }

        private PhotoApi createService() {
            PhotoManager mgr = PhotoManager.INSTANCE;

            OkHttpClient client = mgr.buildHttpClientBuilder()
                    .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                        @Override
                        public final void log(String message) {
                            Logger2.getLogger().debug(AlbumRepository.this.logTag, message);
                        }
                    }).setLevel(HttpLoggingInterceptor.Level.BODY))
                    .build();

            return mgr.createRetrofitBuilder().client(client).build().create(PhotoApi.class);
        }
    }

    /**
     * Supplies the database for lazyDatabase, chosen by debugMode.
     */
    private final class DatabaseProvider extends Lambda implements Function0 {

        DatabaseProvider() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createDatabase();
        }

        private PhotoDatabase createDatabase() {
            return PhotoManager.INSTANCE.getDatabase(debugMode);
        }
    }

    /**
     * Runs when the list fetch completes normally. It completes the shared subject so waiting
     * callers finish, then clears it so the next refreshAlbums starts anew.
     */
    private final class CancelFetchAction extends Lambda implements Function0 {

        CancelFetchAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            cancelFetch();
            return Unit.INSTANCE;
        }

        private void cancelFetch() {
            synchronized (AlbumRepository.this) {
                CompletableSubject subject = fetchSubject;
                if (subject != null) {
                    subject.onComplete();
                }
                fetchSubject = null;
            }
        }
    }

    /**
     * Runs when the list fetch fails. It passes the error to the shared subject and clears it, so
     * a later refreshAlbums starts a new fetch.
     */
    private final class FetchErrorHandler extends Lambda implements Function1 {

        FetchErrorHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            handleError((Throwable) o);
            return Unit.INSTANCE;
        }

        private void handleError(Throwable it) {
            synchronized (AlbumRepository.this) {
                CompletableSubject subject = fetchSubject;
                if (subject != null) {
                    subject.onError(it);
                }
                fetchSubject = null;
            }
        }
    }
}
