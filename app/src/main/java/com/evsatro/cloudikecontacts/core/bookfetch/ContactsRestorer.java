/*
 * Runs one contact restore at a time on the RxJava io scheduler and republishes its progress
 * through a BehaviorSubject that callers read through getState. startRestore disposes any restore
 * already running, subscribes to an Observable built from RestoreOnSubscribe for the given books,
 * and forwards each emitted RestoreState, then Completed or Failed, into the subject.
 * cancelRestore and onLogout dispose the live subscription and reset the state to None. The
 * subject starts at None and replays its latest value to each new subscriber, so a screen that
 * subscribes late still sees the current step. fetchBooks does not touch this state; it returns a
 * Single from BookFetcher, also on the io scheduler.
 */
package com.evsatro.cloudikecontacts.core.bookfetch;

import com.evsatro.cloudikecontacts.core.dto.BookItem;
import com.evsatro.logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ContactsRestorer {

    public static final Companion Companion = new Companion(null);

    /**
     * Phases carried inside RestoreState.Processing; this class only passes them through and never
     * compares or orders them.
     */
    public enum RestoreStep {
        COLLECTING, UPLOADING, PROCESSING, DOWNLOADING, ADDING
    }

    /**
     * Holds the latest restore state for getState. onNext is called from the io-thread callbacks
     * below and from cancelRestore on whichever thread calls it.
     */
    private final BehaviorSubject<RestoreState> stateSubject;
    /**
     * Subscription of the current run, or null before any run and after cancelRestore. It is
     * volatile so that a value written by startRestore is visible to cancelRestore on another
     * thread.
     */
    private volatile Disposable restoreDisposable;

    public ContactsRestorer() {
        // Because the subject starts at None, a subscriber that arrives before any restore
        // receives None first.
        BehaviorSubject<RestoreState> subject = BehaviorSubject.createDefault(RestoreState.None.INSTANCE);
        Intrinsics.checkExpressionValueIsNotNull(subject, "BehaviorSubject.createDe…State>(RestoreState.None)");
        this.stateSubject = subject;
    }

    /**
     * books must be non-null; the check throws otherwise. startTime is taken here so the
     * completion log can report the elapsed time of this run.
     */
    public final void startRestore(List<BookItem> books) {
        Intrinsics.checkParameterIsNotNull(books, "books");
        long startTime = System.currentTimeMillis();
        Logger2.getLogger().info("CnRestoreProc", "Starting restore from books: " + books);
        // The earlier run is disposed before the new one starts, so it stops publishing into the
        // subject; the state is not reset here, so the old run's last state stays visible until
        // the new run emits.
        Disposable disposable = restoreDisposable;
        if (disposable != null) {
            disposable.dispose();
        }

        // subscribeOn moves RestoreOnSubscribe's work onto an io thread, and since no observeOn
        // follows, the three callbacks below also run on that thread.
        Observable<RestoreState> observable = Observable.create(
                new RestoreOnSubscribe(books)
        ).subscribeOn(Schedulers.io());
        Intrinsics.checkExpressionValueIsNotNull(observable, "Observable.create(Restor…scribeOn(Schedulers.io())");


        // Forwards each intermediate state into the subject unchanged.
        class RestoreNextAction extends Lambda<Unit> implements Function1<RestoreState, Unit> {
            void publishState(RestoreState state) {
                stateSubject.onNext(state);
            }

            RestoreNextAction() {
                super(1);
            }

            public Unit invoke(RestoreState state) {
                publishState(state);
                return Unit.INSTANCE;
            }
        }


        final RestoreNextAction onNext = new RestoreNextAction();

        // Elapsed time uses integer division, so 2500 ms is logged as 2 sec and anything under
        // 1000 ms as 0 sec; Completed is published after the log line.
        class RestoreCompleteAction extends Lambda<Unit> implements Function0<Unit> {
            void publishCompleted() {
                Logger2.getLogger().info("CnRestoreProc",
                        "Restore contacts completed " +
                                (System.currentTimeMillis() - startTime) / 1000 +
                                " sec"
                );
                stateSubject.onNext(RestoreState.Completed.INSTANCE);
            }

            RestoreCompleteAction() {
                super(0);
            }

            public Unit invoke() {
                publishCompleted();
                return Unit.INSTANCE;
            }
        }

        final RestoreCompleteAction onComplete = new RestoreCompleteAction();

        // Logs the failure and publishes Failed wrapping the throwable; the Observable has then
        // terminated, so this run emits no further states.
        class RestoreErrorAction extends Lambda<Unit> implements Function1<Throwable, Unit> {
            void publishError(Throwable it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                Logger2.getLogger()
                        .info("CnRestoreProc","Error restoring contacts", it);
                stateSubject.onNext(new RestoreState.Failed(it));
            }

            RestoreErrorAction() {
                super(1);
            }

            public Unit invoke(Throwable it) {
                publishError(it);
                return Unit.INSTANCE;
            }
        }

        final RestoreErrorAction onError = new RestoreErrorAction();
        // subscribeBy takes onError, onComplete and onNext in that order. The returned Disposable
        // is stored so that the next startRestore or a cancelRestore can stop this run.
        restoreDisposable = SubscribersKt.subscribeBy(
                observable,
                onError,
                onComplete,
                onNext
        );

    }

    /**
     * Logs, disposes and publishes None only while a subscription is live; the field is cleared in
     * every case. A run that already completed or failed has a disposed subscription, so its
     * Completed or Failed state is kept. A second call, or a call before any restore, only clears
     * the field.
     */
    public final void cancelRestore() {
        Disposable curDisposable = restoreDisposable;
        if (curDisposable != null && !curDisposable.isDisposed()) {
            Logger2.getLogger().info("CnRestoreProc","Cancelling restore");
            Disposable disposable = restoreDisposable;
            if (disposable != null) {
                disposable.dispose();
            }
            stateSubject.onNext(RestoreState.None.INSTANCE);
        }
        restoreDisposable = null;
    }

    /**
     * Logout goes through cancelRestore, so a live restore is stopped and the state returns to
     * None.
     */
    public final void onLogout() {
        Logger2.getLogger().debug("CnRestoreProc","Logging out");
        cancelRestore();
    }

    /**
     * Closed set of published states: None, Processing, Completed and Failed. The private
     * constructor, reached only through the marker constructor, keeps every subclass inside this
     * class.
     */
    public abstract static class RestoreState {
        private RestoreState() {
        }

        public RestoreState(DefaultConstructorMarker marker) {
            this();
        }

        public static final class None extends RestoreState {
            public static final None INSTANCE = new None();

            private None() {
                super(null);
            }
        }

        public static final class Processing extends RestoreState {
            private final RestoreStep restoreStep;
            private final float progress;

            public final RestoreStep getRestoreStep() {
                return this.restoreStep;
            }

            public final float getProgress() {
                return this.progress;
            }

            /**
             * progress is stored as given; no range is enforced here.
             */
            public Processing(RestoreStep restoreStep, float progress) {
                super(null);
                Intrinsics.checkParameterIsNotNull(restoreStep, "restoreStep");
                this.restoreStep = restoreStep;
                this.progress = progress;
            }

            /**
             * Two Processing states are equal when both step and progress match. Float.compare
             * treats NaN as equal to NaN and keeps 0.0f and -0.0f apart, which is consistent with
             * floatToIntBits in hashCode.
             */
            public boolean equals(Object obj) {
                if (this != obj) {
                    if ((obj instanceof Processing)) {
                        Processing processing = (Processing)obj;
                        if ((Intrinsics.areEqual(this.restoreStep, processing.restoreStep)) && Float.compare(this.progress, processing.progress) == 0) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }

            public int hashCode() {
                RestoreStep step = this.restoreStep;
                // For a step with hash h and progress 0.5f the result is h * 31 +
                // floatToIntBits(0.5f). The constructor rejects a null step, so the 0 branch is
                // never taken for an object built through it.
                return ((step != null ? step.hashCode() : 0) * 31 + Float.floatToIntBits(this.progress));
            }

            public String toString() {
                return "Processing(restoreStep=" + this.restoreStep + ", progress=" + this.progress + ")";
            }
        }

        public static final class Completed extends RestoreState {
            public static final Completed INSTANCE = new Completed();

            private Completed() {
                super(null);
            }
        }

        public static final class Failed extends RestoreState {
            private final Throwable throwable;

            public final Throwable getThrowable() {
                return this.throwable;
            }

            public Failed(Throwable throwable) {
                super(null);
                Intrinsics.checkParameterIsNotNull(throwable, "throwable");
                this.throwable = throwable;
            }

            /**
             * Throwable does not override equals, so this compares throwables by identity unless a
             * subclass overrides it; two failures with the same message are normally unequal.
             */
            public boolean equals(Object obj) {
                if (this != obj) {
                    return !(obj instanceof Failed) ? false : Intrinsics.areEqual(this.throwable, ((Failed) obj).throwable);
                } else {
                    return true;
                }
            }

            public int hashCode() {
                Throwable value = this.throwable;
                return value != null ? value.hashCode() : 0;
            }

            public String toString() {
                return "Failed(throwable=" + this.throwable + ")";
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * Returned with the Observable type, so callers work with the read side and are not offered
     * onNext.
     */
    public final Observable<RestoreState> getState() {
        return (Observable) this.stateSubject;
    }

    /**
     * Every call builds a new Single with a new BookFetcher. Nothing runs until it is subscribed,
     * the work then runs on an io thread, and no result is cached between calls.
     */
    public final Single<List<BookItem>> fetchBooks() {
        Single single = Single.create((SingleOnSubscribe)(new BookFetcher()))
                .subscribeOn(Schedulers.io());
        Intrinsics.checkExpressionValueIsNotNull(single, "Single.create(FetchBooks…scribeOn(Schedulers.io())");
        return single;
    }
}
