/*
 * Gives app code reactive access to the locally stored family and its members, and lets concurrent
 * callers share one pending server sync. The database and the PhotoApi service are created lazily
 * through provider lambdas, and the service gets an OkHttp client that logs full bodies through
 * Logger2. sync() wraps FamilySyncCompletable in a Completable on the io scheduler and subscribes
 * to it itself. Callers get back a shared CompletableSubject, which the callbacks complete or fail
 * when that work ends. observeFamily and observeMembers map DAO streams to item types, and clear
 * wipes both tables.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity;
import com.evsatro.cloudikephotos.network2.Optional;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class FamilyRepository {
    public static final Companion Companion = new Companion(null);
    /**
     * Kotlin's lazy defaults to synchronized initialization, so concurrent first calls to
     * getDatabase or getEvsatroService share one instance.
     */
    private final Lazy database$delegate = LazyKt.lazy(DatabaseProvider.INSTANCE);
    private final Lazy evsatroService$delegate = LazyKt.lazy(EvsatroServiceProvider.INSTANCE);

    private final FamilyOperations operations = new FamilyOperations();
    /**
     * Null means no sync is pending; it is written only while holding this repository's monitor,
     * in sync and its callbacks.
     */
    private volatile CompletableSubject syncSubject;
    private volatile Disposable syncDisposable;

    /**
     * Static accessors used by the callback classes declared inside sync to read and replace the
     * pending subject.
     */
    public static final CompletableSubject getSyncSubject(FamilyRepository $this) {
        return $this.syncSubject;
    }

    public static final void setSyncSubject(FamilyRepository $this, CompletableSubject subject) {
        $this.syncSubject = subject;
    }

    private static final class EvsatroServiceProvider extends Lambda implements Function0 {
        public static final EvsatroServiceProvider INSTANCE = new EvsatroServiceProvider();

        EvsatroServiceProvider() {
            super(0);
        }

        @Override
        public final PhotoApi invoke() {
            return createService();
        }

        public final PhotoApi createService() {
            // Starts from PhotoManager's shared builder and adds body-level logging, so request
            // and response bodies of family calls go to the PhFamily debug log.
            OkHttpClient httpClient = PhotoManager.INSTANCE.buildHttpClientBuilder()
                    .addInterceptor((Interceptor) new HttpLoggingInterceptor((HttpLoggingInterceptor.Logger) HttpLogger.INSTANCE).setLevel(HttpLoggingInterceptor.Level.BODY)).build();

            return PhotoManager.INSTANCE.createRetrofitBuilder().client(httpClient).build().create(PhotoApi.class);
        }
    }

    private static final class DatabaseProvider extends Lambda implements Function0 {
        public static final DatabaseProvider INSTANCE = new DatabaseProvider();

        DatabaseProvider() {
            super(0);
        }

        @Override
        public final PhotoDatabase invoke() {
            return createDatabase();
        }

        public final PhotoDatabase createDatabase() {
            return PhotoManager.INSTANCE.getDatabase(false);
        }
    }

    private static final class FamilyMembersMapper<T, R> implements Function {
        public static final FamilyMembersMapper INSTANCE = new FamilyMembersMapper();

        FamilyMembersMapper() {
        }

        @Override
        public Object apply(Object o) {
            return map((List) o);
        }

        /**
         * Converts each entity in order; an empty list yields an empty list, so observers still
         * receive an emission.
         */
        public final List<FamilyMemberItem> map(List<FamilyMemberEntity> familyMemberList) {
            Intrinsics.checkNotNullParameter(familyMemberList, "familyMemberList");

            List<FamilyMemberEntity> entities = familyMemberList;
            Collection items = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) entities, 10)));
            for (Object item : entities) {
                FamilyMemberEntity it = (FamilyMemberEntity) item;
                items.add(it.toFamilyMemberItem());
            }
            return (List) items;
        }
    }

    private static final class FamilyItemMapper<T, R> implements Function {
        public static final FamilyItemMapper INSTANCE = new FamilyItemMapper();

        FamilyItemMapper() {
        }

        @Override
        public Object apply(Object o) {
            return map((List) o);
        }

        public final Optional<FamilyItem> map(List<FamilyEntity> familyEntityList) {
            Intrinsics.checkNotNullParameter(familyEntityList, "familyEntityList");
            // Only the first row is used; an empty table becomes an Optional holding null rather
            // than an error, so the stream keeps emitting when the family is removed.
            FamilyEntity it = (FamilyEntity) CollectionsKt.firstOrNull((List) familyEntityList);
            return new Optional<FamilyItem>(it != null ? it.toFamilyItem() : null);
        }
    }

    /**
     * Bridges OkHttp's logging interceptor to Logger2 at debug level under the PhFamily tag.
     */
    private static final class HttpLogger implements HttpLoggingInterceptor.Logger {
        public static final HttpLogger INSTANCE = new HttpLogger();

        HttpLogger() {
        }

        @Override
        public final void log(String message) {
            Logger2.getLogger().debug("PhFamily", message);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final FamilyOperations getOperations() {
        return operations;
    }

    /**
     * Starts a family sync unless one is still pending, and returns the completable of the current sync.
     */
    public final synchronized Completable sync() {
        // Concurrent callers share the pending subject. A new sync starts only when there is no
        // subject, or when the subject has completed or failed.
        CompletableSubject subject = this.syncSubject;
        if (subject == null || subject.hasComplete() || subject.hasThrowable()) {
            // Set before the work is subscribed, because the callbacks signal callers through this
            // field and the method's return value is read from it.
            this.syncSubject = CompletableSubject.create();

            // subscribeOn moves the blocking network and database calls in FamilySyncCompletable
            // off the caller's thread. On dispose the field is only set to null, without
            // signalling the subject.
            Completable completable = Completable.create(new FamilySyncCompletable(getEvsatroService()))
                    .subscribeOn(Schedulers.io()).doOnDispose(new Action() {
                        @Override
                        public final void run() {
                            synchronized (FamilyRepository.this) {
                                FamilyRepository.setSyncSubject(FamilyRepository.this, null);
                                Unit unit = Unit.INSTANCE;
                            }
                        }
                    });
            Intrinsics.checkNotNullExpressionValue(completable, "Completable\n            \u2026      }\n                }");
            final class ClearSubjectAction extends Lambda implements Function0 {
                @Override
                public Object invoke() {
                    clearSubject();
                    return Unit.INSTANCE;
                }

                /**
                 * Runs when the sync succeeds: completes the subject for every waiting caller,
                 * then nulls the field so the next sync() starts new work.
                 */
                public final void clearSubject() {
                    synchronized (FamilyRepository.this) {
                        CompletableSubject subject = FamilyRepository.getSyncSubject(FamilyRepository.this);
                        if (subject != null) {
                            subject.onComplete();
                        }

                        FamilyRepository.setSyncSubject(FamilyRepository.this, null);

                        Unit unit = Unit.INSTANCE;
                    }
                }

                ClearSubjectAction() {
                    super(0);
                }
            }
            final class ErrorAction extends Lambda implements Function1 {

                @Override
                public Object invoke(Object o) {
                    handleError((Throwable) o);
                    return Unit.INSTANCE;
                }

                /**
                 * Runs when the sync fails: forwards the same error to every subscriber of the
                 * subject and nulls the field, so a later sync() retries from scratch.
                 */
                public final void handleError(Throwable it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    synchronized (FamilyRepository.this) {
                        CompletableSubject subject = FamilyRepository.getSyncSubject(FamilyRepository.this);
                        if (subject != null) {
                            subject.onError(it);
                        }

                        FamilyRepository.setSyncSubject(FamilyRepository.this, null);

                        Unit unit = Unit.INSTANCE;
                    }
                }

                ErrorAction() {
                    super(1);
                }
            }

            // subscribeBy takes the error handler first and the completion handler second. Because
            // the repository subscribes itself, the sync runs even if no caller ever subscribes to
            // the returned subject.
            this.syncDisposable = SubscribersKt.subscribeBy(completable, new ErrorAction(), new ClearSubjectAction());
        }

        // Cannot be null here: it was either set above or found pending, and the callbacks that
        // null it must wait for this synchronized method to return before taking the same lock.
        CompletableSubject subject2 = this.syncSubject;
        Intrinsics.checkNotNull(subject2);
        return (Completable) subject2;
    }

    public final Observable<Optional<FamilyItem>> observeFamily() {
        // Each emission of the family table is turned into an Optional of the first family.
        Observable observable = getDatabase().familyDao().observeFamilies().map((Function) FamilyItemMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(observable, "db.familyDao()\n         \u2026milyItem())\n            }");
        return observable;
    }

    public final Observable<List<FamilyMemberItem>> observeMembers() {
        Observable observable = getDatabase().familyDao().observeMembers().map((Function) FamilyMembersMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(observable, "db.familyDao()\n         \u2026berItem() }\n            }");
        return observable;
    }

    public final void clear() {
        // Runs on the calling thread. Unlike the empty-server path in FamilySyncCompletable, it
        // leaves the family timeline and album cache untouched.
        getDatabase().familyDao().clearFamilyAndMembers();
        Logger2.getLogger().info("PhFamily", "Family cleared");
    }

    private final PhotoDatabase getDatabase() {
        return (PhotoDatabase) database$delegate.getValue();
    }

    public final PhotoApi getEvsatroService() {
        return (PhotoApi) evsatroService$delegate.getValue();
    }
}
