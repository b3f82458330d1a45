/*
 * Runs one contact backup at a time as an Rx stream and exposes its progress as BackupState values
 * through a BehaviorSubject. startBackup disposes any running subscription, creates a new stream
 * from BackupOnSubscribe on the io scheduler, forwards each emitted state, and turns completion or
 * error into Done or Failed. cancelBackup, which logout also uses, disposes the running
 * subscription and fires cancelSignal. refreshLastBackupDate separately fetches this device's book
 * from the API and stores its update time as the last backup date that BackupScheduler reads from
 * preferences.
 */
package com.evsatro.cloudikecontacts.core.backup;

import com.evsatro.cloudikecontacts.api.RetryKt;
import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.bookremote.BookCardRepository;
import com.evsatro.cloudikecontacts.util.NetworkUtil;
import com.evsatro.logging.Logger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.net.UnknownHostException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ContactBackupProcessor {
   public static final ContactBackupProcessor.Companion Companion = new ContactBackupProcessor.Companion(null);
   /**
    * Replays the latest state to new observers; the constructor starts it at None.
    */
   private final BehaviorSubject<ContactBackupProcessor.BackupState> stateSubject;
   /**
    * As a PublishSubject it reaches only subscribers present at the moment of cancellation;
    * nothing is replayed.
    */
   private final PublishSubject<Unit> cancelSignal;
   /**
    * Volatile, so a subscription stored on one thread is visible when cancel runs on another.
    */
   private volatile Disposable disposable;

   public final Observable<ContactBackupProcessor.BackupState> observeState() {
      return this.stateSubject;
   }

   public final PublishSubject<Unit> getCancelSignal() {
      return this.cancelSignal;
   }

   public final void startBackup() {
      Logger.getLogger().info("CnBackupProc", "Starting backup");
      // Disposing the previous run first means a restart never leaves two backups emitting into
      // stateSubject.
      Disposable current = this.disposable;
      if (current != null) {
         current.dispose();
      }

      // Resetting before subscribing stops observers from seeing a Done or Failed left over from
      // the previous run.
      this.stateSubject.onNext(ContactBackupProcessor.BackupState.None.INSTANCE);
      Observable<ContactBackupProcessor.BackupState> backup = Observable.create(new BackupOnSubscribe()).subscribeOn(Schedulers.io());
      Function1<ContactBackupProcessor.BackupState, Unit> onNext = state -> {
         this.stateSubject.onNext(state);
         return Unit.INSTANCE;
      };
      // Records the completion time under a different preference than the last backup date used by
      // the scheduler.
      Function0<Unit> onComplete = () -> {
         Logger.getLogger().info("CnBackupProc", "Backup contacts completed");
         ContactManager.getPrefs().setBackupCompletedTime(System.currentTimeMillis());
         this.stateSubject.onNext(ContactBackupProcessor.BackupState.Done.INSTANCE);
         return Unit.INSTANCE;
      };
      // subscribeBy takes the error, complete and next handlers in that order; the error handler
      // publishes Failed instead of rethrowing.
      this.disposable = SubscribersKt.subscribeBy(backup, (Throwable error) -> {
         Logger.getLogger().info("CnBackupProc", "Error backing up contacts", error);
         this.stateSubject.onNext(new ContactBackupProcessor.BackupState.Failed(error));
         return Unit.INSTANCE;
      }, onComplete, onNext);
   }

   /**
    * When nothing is running it only clears the field. Otherwise it disposes the subscription,
    * resets state to None and fires cancelSignal.
    */
   public final void cancelBackup() {
      Disposable current = this.disposable;
      if (current != null && !current.isDisposed()) {
         Logger.getLogger().info("CnBackupProc", "Cancelling backup");
         current = this.disposable;
         if (current != null) {
            current.dispose();
         }

         this.stateSubject.onNext(ContactBackupProcessor.BackupState.None.INSTANCE);
         this.cancelSignal.onNext(Unit.INSTANCE);
      }

      // Cleared in every case, so a later cancel finds no subscription.
      this.disposable = null;
   }

   /**
    * Only resets the published state; a running backup keeps going.
    */
   public final void resetState() {
      this.stateSubject.onNext(ContactBackupProcessor.BackupState.None.INSTANCE);
   }

   /**
    * When offline it returns an UnknownHostException error without calling the API.
    */
   public final Single<Long> refreshLastBackupDate() {
      Single<Long> result;
      if (!NetworkUtil.isNetworkConnected(ContactManager.instance.getContext())) {
         Logger.getLogger().warning("CnBackupProc", "refreshLastBackupDate> break. Reason: no connection!");
         result = Single.error(new UnknownHostException());
      } else {
         Single<BookDto> bookRequest = ContactManager.instance.getApiService().getBook(ContactManager.instance.getToken(), ContactManager.instance.getUserProfileId(), BookCardRepository.Companion.getDeviceId()).subscribeOn(Schedulers.io());
         // After retrying, the book maps to millis from its cards update date, falling back to its
         // own update date, or 0 when unparsable. doOnSuccess saves that value, so the scheduler's
         // next calculation uses the server's time.
         result = RetryKt.withRetry(bookRequest).map(BookTimestampMapper.instance).doOnSuccess(LastBackupDateSaver.instance);
      }

      return result;
   }

   public final void logout() {
      Logger.getLogger().debug("CnBackupProc", "Logging out");
      this.cancelBackup();
   }

   public ContactBackupProcessor() {
      this.stateSubject = BehaviorSubject.createDefault(ContactBackupProcessor.BackupState.None.INSTANCE);
      this.cancelSignal = PublishSubject.create();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   public static enum BackupStep {
      COLLECTING,
      UPLOADING,
      PROCESSING;
   }

   public abstract static class BackupState {
      private BackupState() {
      }

      public BackupState(DefaultConstructorMarker marker) {
         this();
      }

      public static final class Processing extends ContactBackupProcessor.BackupState {
         private final ContactBackupProcessor.BackupStep backupStep;
         private final float progress;

         public Processing(ContactBackupProcessor.BackupStep backupStep, float progress) {
            super(null);
            this.backupStep = backupStep;
            this.progress = progress;
         }

         @Override
         public boolean equals(Object other) {
            if (this != other) {
               if (other instanceof ContactBackupProcessor.BackupState.Processing) {
                  ContactBackupProcessor.BackupState.Processing that = (ContactBackupProcessor.BackupState.Processing)other;
                  // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
                  if (Intrinsics.areEqual(this.backupStep, that.backupStep) && Float.compare(this.progress, that.progress) == 0) {
                     return true;
                  }
               }

               return false;
            } else {
               return true;
            }
         }

         @Override
         public int hashCode() {
            ContactBackupProcessor.BackupStep step = this.backupStep;
            // Combines the step's hash and the float bits with the usual multiplier of 31; a null
            // step counts as 0.
            return (step != null ? step.hashCode() : 0) * 31 + Float.floatToIntBits(this.progress);
         }

         @Override
         public String toString() {
            return "Processing(backupStep=" + this.backupStep + ", progress=" + this.progress + ")";
         }
      }

      public static final class Failed extends ContactBackupProcessor.BackupState {
         private final Throwable throwable;

         public Failed(Throwable throwable) {
            super(null);
            this.throwable = throwable;
         }

         @Override
         public boolean equals(Object other) {
            if (this != other) {
               if (other instanceof ContactBackupProcessor.BackupState.Failed) {
                  ContactBackupProcessor.BackupState.Failed that = (ContactBackupProcessor.BackupState.Failed)other;
                  if (Intrinsics.areEqual(this.throwable, that.throwable)) {
                     return true;
                  }
               }

               return false;
            } else {
               return true;
            }
         }

         @Override
         public int hashCode() {
            Throwable cause = this.throwable;
            return cause != null ? cause.hashCode() : 0;
         }

         @Override
         public String toString() {
            return "Failed(throwable=" + this.throwable + ")";
         }
      }

      public static final class Done extends ContactBackupProcessor.BackupState {
         /**
          * Done and None are singletons without an equals override, so identity comparison matches
          * them.
          */
         public static final ContactBackupProcessor.BackupState.Done INSTANCE = new ContactBackupProcessor.BackupState.Done();

         private Done() {
            super(null);
         }
      }

      public static final class None extends ContactBackupProcessor.BackupState {
         public static final ContactBackupProcessor.BackupState.None INSTANCE = new ContactBackupProcessor.BackupState.None();

         private None() {
            super(null);
         }
      }
   }
}
