/*
 * Runs family-sharing operations against the backend and the local database: creating a family,
 * removing members, and clearing stored family data. Each public method starts its work at once on
 * the io scheduler. It returns a CompletableSubject that mirrors the outcome, so the work runs
 * whether or not the caller subscribes. All three use the non-shared profile and database, through
 * lazily built holders that every method shares. Subscriptions from createFamily and removeMembers
 * go into one CompositeDisposable, which dispose() clears.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.api.dto.FamilyDto;
import com.evsatro.cloudikephotos.api.dto.FamilyRequest;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;
import com.evsatro.logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.rxkotlin.DisposableKt;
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

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jetbrains.annotations.NotNull;

import retrofit2.Response;

public final class FamilyOperations {

    public static final Companion Companion = new Companion(null);

    /**
     * Lazily created PhotoApi, read only through getService.
     */
    private final Lazy evsatroService;
    /**
     * Holds the running createFamily and removeMembers chains. Clearing it stops them, and the
     * Completables they returned then get no terminal event.
     */
    private final CompositeDisposable disposables;
    private final Lazy database;

    public FamilyOperations() {
        // Built on first use, so no HTTP client is set up until a request is made. BASIC level
        // writes only request lines and response codes to the log under "PhFamilyOpers".
        evsatroService = LazyKt.lazy(new Function0<PhotoApi>() {
            @Override
            public PhotoApi invoke() {
                OkHttpClient client = PhotoManager.INSTANCE.buildHttpClientBuilder().addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(String it) {
                        Logger2.getLogger().info("PhFamilyOpers", it);
                    }
                }).setLevel(HttpLoggingInterceptor.Level.BASIC)).build();
                // The Retrofit instance comes from PhotoManager's builder, with the logging client
                // above swapped in.
                return PhotoManager.INSTANCE.createRetrofitBuilder().client(client).build().create(PhotoApi.class);
            }
        });
        disposables = new CompositeDisposable();
        // Resolved on first use, always for the non-shared mode (false).
        database = LazyKt.lazy(new Function0<PhotoDatabase>() {
            @Override
            public PhotoDatabase invoke() {
                return PhotoManager.INSTANCE.getDatabase(false);
            }
        });
    }

    @NotNull
    public final Completable createFamily(@NotNull String name, boolean inheritAlbums) {
        // The subject is returned before the request finishes; callers learn the result only
        // through it.
        final CompletableSubject subject = CompletableSubject.create();
        final FamilyRequest familyRequest = new FamilyRequest(name, inheritAlbums);
        CompositeDisposable compositeDisposable = disposables;
        // The new family is written with an empty member list in one transaction inside
        // doOnSuccess. That write finishes before the subject completes, so a caller that sees
        // completion can read the family locally.
        Single request = RetryPolicyKt.withRetry(getService().createFamily(PhotoManager.INSTANCE.getToken(), PhotoManager.INSTANCE.getProfileId(false), familyRequest)).doOnSuccess(new Consumer<FamilyDto>() {
            @Override
            public void accept(@NotNull final FamilyDto familyDto) {
                getDatabase().runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        FamilyDaoHelper.INSTANCE.updateFamily(familyDto, CollectionsKt.emptyList(), getDatabase().familyDao());
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
        Function1<FamilyDto, Unit> onSuccess = new Function1<FamilyDto, Unit>() {
            @Override
            public Unit invoke(FamilyDto familyDto) {
                subject.onComplete();
                return Unit.INSTANCE;
            }
        };
        // A failure, after retries, is passed to the subject, and the database is left untouched.
        DisposableKt.plusAssign(compositeDisposable, SubscribersKt.subscribeBy(request, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                subject.onError(it);
                return Unit.INSTANCE;
            }
        }, onSuccess));
        return subject;
    }

    @NotNull
    public final Completable removeMembers(@NotNull List<FamilyMemberItem> members) {
        final CompletableSubject subject = CompletableSubject.create();
        // Copied because fromIterable iterates later on an io thread; the members to delete are
        // fixed at call time, whatever the caller does to its list afterwards.
        ArrayList membersCopy = new ArrayList<>((Collection) members);
        CompositeDisposable compositeDisposable = disposables;
        // concatMapSingle deletes members one at a time in list order. The first failure stops the
        // remaining deletions and fails the subject, while members already removed stay deleted
        // locally. An empty list completes at once.
        Observable deletions = Observable.fromIterable(membersCopy).concatMapSingle(new Function<FamilyMemberItem, SingleSource<? extends Response<ResponseBody>>>() {
            @Override
            public SingleSource<? extends Response<ResponseBody>> apply(@NotNull final FamilyMemberItem member) {
                Logger2.getLogger().info("PhFamilyOpers", "Deleting family member: family id: " + member.getFamilyId() + ", member: " + member);
                return (SingleSource) RetryPolicyKt.withRetry(getService().removeFamilyMember(PhotoManager.INSTANCE.getToken(), PhotoManager.INSTANCE.getProfileId(false), member.getFamilyId(), member.getId())).doOnSuccess(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) {
                        // The local row is deleted only after the backend call succeeds, so a
                        // failed request leaves that member stored.
                        getDatabase().familyDao().deleteMember(member.getId());
                        Logger2.getLogger().info("PhFamilyOpers", "Family member deleted: family id: " + member.getFamilyId() + ", member: " + String.valueOf(member));
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
        Function0<Unit> onComplete = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                subject.onComplete();
                return Unit.INSTANCE;
            }
        };
        DisposableKt.plusAssign(compositeDisposable, SubscribersKt.subscribeBy(deletions, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                subject.onError(it);
                return Unit.INSTANCE;
            }
        }, onComplete, new Function1<Object, Unit>() {
            // Individual deletion results are not used; only completion matters
            @Override
            public Unit invoke(Object item) {
                return Unit.INSTANCE;
            }
        }));
        return subject;
    }

    @NotNull
    public final Completable clearLocalData() {
        final CompletableSubject subject = CompletableSubject.create();
        // Clears the family tables, then the family timeline, then the family album cache, all on
        // an io thread. An exception from any step is routed by Completable.create to onError, and
        // the later steps do not run.
        Completable clearing = Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(@NotNull CompletableEmitter emitter) {
                getDatabase().familyDao().clearFamilyAndMembers();
                PhotoManager.getFamilyTimeline().clearTimeline();
                PhotoManager.getFamilyAlbums().clearCache();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
        Function0<Unit> onComplete = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                subject.onComplete();
                return Unit.INSTANCE;
            }
        };
        // This subscription is not added to disposables, so dispose() does not cancel a clear in
        // progress.
        SubscribersKt.subscribeBy(clearing, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable it) {
                subject.onError(it);
                return Unit.INSTANCE;
            }
        }, onComplete);
        return subject;
    }

    /**
     * clear() rather than dispose(), so the same instance can still start new operations
     * afterwards.
     */
    public final void dispose() {
        disposables.clear();
    }

    private final PhotoApi getService() {
        return (PhotoApi) evsatroService.getValue();
    }

    private final PhotoDatabase getDatabase() {
        return (PhotoDatabase) database.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
