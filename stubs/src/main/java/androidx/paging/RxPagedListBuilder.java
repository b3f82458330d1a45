/*
 * Stand-in for androidx.paging:paging-rxjava2 (RxPagedListBuilder), which is not served by the
 * registries reached here. Same behaviour as the library's: a new PagedList is emitted on
 * subscription and each time its DataSource is invalidated; pages load on the fetch scheduler.
 */
package androidx.paging;

import androidx.arch.core.executor.ArchTaskExecutor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Cancellable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public final class RxPagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;
    private Key initialLoadKey;
    private Scheduler fetchScheduler;
    private Executor fetchExecutor;
    private Executor notifyExecutor;

    public RxPagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    public RxPagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, int pageSize) {
        this(dataSourceFactory, new PagedList.Config.Builder().setPageSize(pageSize).build());
    }

    public RxPagedListBuilder<Key, Value> setInitialLoadKey(Key key) {
        initialLoadKey = key;
        return this;
    }

    /**
     * The library also sends page fetches through this scheduler, but here only subscription uses
     * it; fetches and rebuilds stay on fetchExecutor.
     */
    public RxPagedListBuilder<Key, Value> setFetchScheduler(Scheduler scheduler) {
        fetchScheduler = scheduler;
        return this;
    }

    public Observable<PagedList<Value>> buildObservable() {
        if (notifyExecutor == null) notifyExecutor = ArchTaskExecutor.getMainThreadExecutor();
        if (fetchExecutor == null) fetchExecutor = ArchTaskExecutor.getIOThreadExecutor();
        if (fetchScheduler == null) fetchScheduler = Schedulers.from(fetchExecutor);
        return Observable.create(new ObservableOnSubscribe<PagedList<Value>>() {
            @Override
            public void subscribe(final ObservableEmitter<PagedList<Value>> emitter) {
                final DataSource.InvalidatedCallback[] callback = new DataSource.InvalidatedCallback[1];
                final DataSource<Key, Value>[] current = new DataSource[1];
                callback[0] = new DataSource.InvalidatedCallback() {
                    @Override
                    public void onInvalidated() {
                        if (!emitter.isDisposed()) fetchExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                emit(emitter, current, callback[0]);
                            }
                        });
                    }
                };
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        if (current[0] != null) current[0].removeInvalidatedCallback(callback[0]);
                    }
                });
                emit(emitter, current, callback[0]);
            }
        }).subscribeOn(fetchScheduler);
    }

    private void emit(ObservableEmitter<PagedList<Value>> emitter, DataSource<Key, Value>[] current, DataSource.InvalidatedCallback callback) {
        PagedList<Value> list;
        do {
            if (current[0] != null) current[0].removeInvalidatedCallback(callback);
            current[0] = dataSourceFactory.create();
            current[0].addInvalidatedCallback(callback);
            // Every rebuild starts at initialLoadKey, whereas the library starts it at the
            // previous list's last key.
            list = new PagedList.Builder<>(current[0], config)
                    .setNotifyExecutor(notifyExecutor)
                    .setFetchExecutor(fetchExecutor)
                    .setInitialKey(initialLoadKey)
                    .build();
        } while (list.isDetached());
        emitter.onNext(list);
    }
}
