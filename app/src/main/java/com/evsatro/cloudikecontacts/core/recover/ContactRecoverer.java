/*
 * Runs the contact restore in the background and publishes its progress as one stream of
 * RecoverState values. recover subscribes to an Observable built from RecoverOnSubscribe on the io
 * scheduler. It pushes each Processing state into a BehaviorSubject, followed by Failed or
 * Completed, and callers read that subject through observeState. The disposable field tracks one
 * job at a time: starting another job or calling cancel disposes the current one, and cancel also
 * resets the stream to None. getDeletedContacts is separate: it returns a Single from
 * FetchDeletedContacts that is neither tracked nor cancelled here.
 */
package com.evsatro.cloudikecontacts.core.recover;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Objects;

public final class ContactRecoverer {

    public static final Companion Companion = new Companion();

    private static final String TAG = "CnRecoverProc";

    /**
     * The private constructor closes the hierarchy, so only the nested None, Processing, Failed
     * and Completed classes can be states, and observers can branch on exactly these four.
     */
    public abstract static class RecoverState {
        private RecoverState() {
        }

        public static final class None extends RecoverState {
            public static final None INSTANCE = new None();

            private None() {
                super();
            }
        }

        public static final class Processing extends RecoverState {
            private final RecoverStep recoverStep;
            private final float progress;

            public Processing(RecoverStep recoverStep, float progress) {
                super();
                this.recoverStep = recoverStep;
                this.progress = progress;
            }

            public final RecoverStep getRecoverStep() {
                return recoverStep;
            }

            public final float getProgress() {
                return progress;
            }

            /**
             * Float.compare is used instead of ==, so two NaN progress values count as equal while
             * 0.0 and -0.0 do not; hashCode uses floatToIntBits so that it agrees with this
             * equality.
             */
            @Override
            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof Processing) {
                        Processing other = (Processing) o;
                        if (Objects.equals(recoverStep, other.recoverStep) && Float.compare(progress, other.progress) == 0) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return (recoverStep != null ? recoverStep.hashCode() : 0) * 31 + Float.floatToIntBits(progress);
            }

            @Override
            public String toString() {
                return "Processing(recoverStep=" + recoverStep + ", progress=" + progress + ")";
            }
        }

        public static final class Failed extends RecoverState {
            private final Throwable throwable;

            public Failed(Throwable throwable) {
                super();
                this.throwable = throwable;
            }

            public final Throwable getThrowable() {
                return throwable;
            }

            /**
             * Two Failed states are equal only when Objects.equals holds for their throwables.
             */
            @Override
            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof Failed) {
                        Failed other = (Failed) o;
                        if (Objects.equals(throwable, other.throwable)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return throwable != null ? throwable.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Failed(throwable=" + throwable + ")";
            }
        }

        public static final class Completed extends RecoverState {
            public static final Completed INSTANCE = new Completed();

            private Completed() {
                super();
            }
        }
    }

    public enum RecoverStep {
        ADDING, COLLECTING, UPLOADING, PROCESSING
    }

    /**
     * The subject starts at None and replays the latest state to each new subscriber of
     * observeState, so an observer that subscribes mid-job sees the current step at once.
     */
    private final BehaviorSubject<RecoverState> stateSubject = BehaviorSubject.createDefault(RecoverState.None.INSTANCE);

    private volatile Disposable disposable;

    public final Observable<RecoverState> observeState() {
        return stateSubject;
    }

    /**
     * Each subscription runs FetchDeletedContacts on the io scheduler; disposing the Single is
     * what lets the fetch stop at its next cancel check.
     */
    public final Single<List<ContactItem>> getDeletedContacts() {
        return Single
            .create(new FetchDeletedContacts())
            .subscribeOn(Schedulers.io());
    }

    public final void recover(List<ContactItem> contacts) {
        Logger.getLogger().info(TAG, "Starting recovering contacts: " + contacts.size());

        // Disposing the previous job first makes its emitter report disposed, so its own cancel
        // checks stop it and its later states are no longer forwarded; no None is emitted here
        // because the new job's states follow.
        Disposable current = disposable;
        if (current != null) {
            current.dispose();
        }

        disposable = Observable.create(new RecoverOnSubscribe(contacts))
            .subscribeOn(Schedulers.io())
            .subscribe(
                state -> stateSubject.onNext(state),
                throwable -> {
                    // Errors become a Failed state instead of reaching the subject as onError, so
                    // the subject itself never terminates and can carry the next job's states.
                    Logger.getLogger().info(TAG, "Error recovering contacts", throwable);
                    stateSubject.onNext(new RecoverState.Failed(throwable));
                },
                () -> {
                    Logger.getLogger().info(TAG, "Recover contacts completed");
                    stateSubject.onNext(RecoverState.Completed.INSTANCE);
                }
            );
    }

    /**
     * None is emitted only when a job whose subscription is still live gets disposed; with no job,
     * or one already reporting disposed, the field is just cleared and the last state stays.
     */
    public final void cancel() {
        Disposable current = disposable;
        if (current != null && !current.isDisposed()) {
            Logger.getLogger().info(TAG, "Cancelling recover");
            Disposable toDispose = disposable;
            if (toDispose != null) {
                toDispose.dispose();
            }
            stateSubject.onNext(RecoverState.None.INSTANCE);
        }
        disposable = null;
    }

    public final void logout() {
        Logger.getLogger().debug(TAG, "Logging out");
        cancel();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
