/*
 * Decides when the next automatic contact backup is due, then either starts it at once or books a
 * WorkManager job for it, and reports the result through a BehaviorSubject of NextBackupDate
 * items. The chosen interval is stored in preferences as milliseconds and mapped back to a
 * Frequency on every read. The due time is the stored last backup time plus that interval. Each
 * public entry point returns early for NONE, and emits an Error item instead of a date when the
 * competition analyzer's current state is not GRANTED. Frequency changes, logout and scheduling
 * all go through the same cancel and publish helpers.
 */
package com.evsatro.cloudikecontacts.core.backup;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evsatro.cloudikecontacts.core.CompetitionDeniedException;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus;
import com.evsatro.logging.Logger;

import io.reactivex.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BackupScheduler {
   public static final BackupScheduler.Companion Companion = new BackupScheduler.Companion(null);
   /**
    * Holds the latest scheduling result and replays it to new subscribers; the constructor seeds
    * it with Date(0).
    */
   private final BehaviorSubject<BackupScheduler.NextBackupDate> nextBackupDate;
   /**
    * Used only to build log text; published values stay raw epoch milliseconds.
    */
   private final SimpleDateFormat dateFormat;

   public final BackupScheduler.Frequency getFrequency() {
      // The stored millis are re-read on every call; a stored value that matches no Frequency
      // makes fromMillis throw a RuntimeException.
      return BackupScheduler.Frequency.Companion.fromMillis(ContactManager.getPrefs().getBackupFrequency());
   }

   public final void setFrequency(BackupScheduler.Frequency value) {
      BackupScheduler.Frequency oldFrequency = this.getFrequency();
      // An equal value skips both the preference write and the reschedule, so picking the current
      // frequency again triggers no backup.
      if (value != oldFrequency) {
         Logger.getLogger().debug("CnPlannedBackupProc", "backupFrequency changed: " + oldFrequency + " -> " + value);
         ContactManager.getPrefs().setBackupFrequency(value.getIntervalMillis());
         this.onFrequencyChanged(value);
      }

   }

   /**
    * Starts a backup at once when overdue, otherwise only publishes the due time and enqueues no
    * work. Example: last backup at 1,000 ms with DAILY gives a due time of 86,401,000; any later
    * current time starts the backup.
    */
   public final void checkNeedBackup() {
      BackupScheduler.Frequency frequency = this.getFrequency();
      if (frequency != BackupScheduler.Frequency.NONE) {
         CompetitionStatus competition = (CompetitionStatus)ContactManager.instance.getCompetitionAnalyzer().observeState().getValue();
         // Any value other than GRANTED, including null, takes the denial branch.
         if (competition != CompetitionStatus.GRANTED) {
            Logger.getLogger().debug("CnPlannedBackupProc", "checkNeedBackup> break. Competition: " + competition);
            this.publishCompetitionDenied();
         } else {
            long lastBackup = ContactManager.getPrefs().getLastBackupDate();
            long nextBackup = lastBackup + frequency.getIntervalMillis();
            // The comparison is strict, so a due time equal to now is published rather than acted
            // on. A last backup of 0 puts the due time one interval after the epoch, which is
            // already past, so an account with no recorded backup backs up here.
            if (nextBackup < System.currentTimeMillis()) {
               Logger.getLogger().debug("CnPlannedBackupProc", "checkNeedBackup> perform backup");
               ContactBackupProcessor backupProcessor = ContactManager.getBackupProcessor();
               backupProcessor.startBackup();
            } else {
               this.publishNextBackupDate(nextBackup);
            }
         }
      }

   }

   /**
    * Unlike checkNeedBackup, an overdue due time here leads to neither a backup nor an emission;
    * only a future date is republished.
    */
   public final void rescheduleIfNeeded() {
      BackupScheduler.Frequency frequency = this.getFrequency();
      if (frequency != BackupScheduler.Frequency.NONE) {
         CompetitionStatus competition = (CompetitionStatus)ContactManager.instance.getCompetitionAnalyzer().observeState().getValue();
         if (competition != CompetitionStatus.GRANTED) {
            this.publishCompetitionDenied();
         } else {
            long lastBackup = ContactManager.getPrefs().getLastBackupDate();
            long nextBackup = lastBackup + frequency.getIntervalMillis();
            if (nextBackup > System.currentTimeMillis()) {
               this.publishNextBackupDate(nextBackup);
            }
         }
      }

   }

   /**
    * Computes the due time the same way as checkNeedBackup. Work is enqueued only when the
    * competitor flag is set; otherwise the date is just published.
    */
   public final void scheduleNextBackup() {
      BackupScheduler.Frequency frequency = this.getFrequency();
      if (frequency != BackupScheduler.Frequency.NONE) {
         CompetitionStatus competition = (CompetitionStatus)ContactManager.instance.getCompetitionAnalyzer().observeState().getValue();
         if (competition != CompetitionStatus.GRANTED) {
            Logger.getLogger().debug("CnPlannedBackupProc", "scheduleNextBackup> break. Competition: " + competition);
            this.publishCompetitionDenied();
         } else {
            long lastBackup = ContactManager.getPrefs().getLastBackupDate();
            long nextBackup = lastBackup + frequency.getIntervalMillis();
            if (ContactManager.instance.getCompetitorFlag()) {
               // Replace any pending work with one that runs at the next backup time
               this.cancelWork();
               // The job waits for a connected network, so it can run later than the computed
               // delay.
               Constraints.Builder constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);
               // The delay is measured from now. Example: a due time of 90,000,000 with now at
               // 86,400,000 gives 3,600,000 ms, one hour.
               long delta = nextBackup - System.currentTimeMillis();
               OneTimeWorkRequest wr = new OneTimeWorkRequest.Builder(PlannedBackupWorker.class).setConstraints(constraints.build()).setInitialDelay(delta, TimeUnit.MILLISECONDS).build();
               // A unique name with REPLACE keeps at most one pending planned-backup request, and
               // each new request replaces the previous one.
               WorkManager.getInstance(ContactManager.instance.getContext()).enqueueUniqueWork("com.evsatro.cloudikecontacts.PlannedBackupWork", ExistingWorkPolicy.REPLACE, wr);
               this.publishNextBackupDate(nextBackup);
               Logger.getLogger().debug("CnPlannedBackupProc", "scheduleNextBackup> frequency: " + frequency + ", atTime: " + this.dateFormat.format(new Date(nextBackup)));
            } else {
               this.publishNextBackupDate(nextBackup);
            }
         }
      }

   }

   /**
    * Cancels pending work and publishes 0, the same no-date value the subject starts with.
    */
   public final void logout() {
      Logger.getLogger().debug("CnPlannedBackupProc", "Logging out");
      this.cancelWork();
      this.publishNextBackupDate(0L);
   }

   /**
    * Runs only after the new value is saved, so scheduleNextBackup reads the new interval when it
    * calls getFrequency.
    */
   private final void onFrequencyChanged(BackupScheduler.Frequency frequency) {
      if (frequency == BackupScheduler.Frequency.NONE) {
         this.cancelWork();
         this.publishNextBackupDate(0L);
      } else {
         long lastBackup = ContactManager.getPrefs().getLastBackupDate();
         // A last backup of 0 or less means none is recorded, so the first backup starts
         // immediately instead of being scheduled.
         if (lastBackup > 0L) {
            if (lastBackup + frequency.getIntervalMillis() < System.currentTimeMillis()) {
               Logger.getLogger().debug("CnPlannedBackupProc", "backupFrequencyChanged> force perform backup");
               ContactBackupProcessor backupProcessor = ContactManager.getBackupProcessor();
               backupProcessor.startBackup();
            } else {
               // Only this branch goes through the competition check; the immediate-backup
               // branches start the processor without it.
               this.scheduleNextBackup();
            }
         } else {
            Logger.getLogger().debug("CnPlannedBackupProc", "backupFrequencyChanged> perform first backup");
            ContactBackupProcessor backupProcessor = ContactManager.getBackupProcessor();
            backupProcessor.startBackup();
         }
      }

   }

   private final void cancelWork() {
      // Cancels only under the same competitor-flag condition that scheduleNextBackup uses to
      // enqueue the work.
      if (ContactManager.instance.getCompetitorFlag()) {
         WorkManager.getInstance(ContactManager.instance.getContext()).cancelUniqueWork("com.evsatro.cloudikecontacts.PlannedBackupWork");
      }
   }

   private final void publishNextBackupDate(long time) {
      String formatted;
      // A non-positive time is logged as "0", but the raw value is still emitted as Date(time).
      if (time > 0L) {
         formatted = this.dateFormat.format(new Date(time));
      } else {
         formatted = "0";
      }

      Logger.getLogger().debug("CnPlannedBackupProc", "nextBackupDateChanged> " + formatted);
      this.nextBackupDate.onNext(new BackupScheduler.NextBackupDate.Date(time));
   }

   private final void publishCompetitionDenied() {
      // Emits an Error item in place of a date, so subscribers see that scheduling is blocked.
      this.nextBackupDate.onNext(new BackupScheduler.NextBackupDate.Error(new CompetitionDeniedException()));
   }

   public BackupScheduler() {
      // The Date(0) seed gives subscribers an item before any scheduling has run.
      this.nextBackupDate = BehaviorSubject.createDefault(new BackupScheduler.NextBackupDate.Date(0L));
      this.dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
   }

   /**
    * Each constant holds its interval in milliseconds. NONE's 0 means disabled and is what
    * fromMillis returns for a stored 0. MONTHLY is 28 × 86,400,000, which is 28 days.
    */
   public static enum Frequency {
      NONE(0L),
      DAILY(86400000L),
      WEEKLY(604800000L),
      MONTHLY(2419200000L);

      public static final BackupScheduler.Frequency.Companion Companion = new BackupScheduler.Frequency.Companion(null);
      private final long intervalMillis;

      public final long getIntervalMillis() {
         return this.intervalMillis;
      }

      private Frequency(long intervalMillis) {
         this.intervalMillis = intervalMillis;
      }

      public static final class Companion {
         private Companion() {
         }

         /**
          * Linear search over values() by exact millis; because all four intervals differ, at most
          * one constant can match.
          */
         public final BackupScheduler.Frequency fromMillis(long millis) {
            BackupScheduler.Frequency[] frequencies = BackupScheduler.Frequency.values();
            int length = frequencies.length;
            int i = 0;
            BackupScheduler.Frequency found;

            while(true) {
               if (i >= length) {
                  found = null;
                  break;
               }

               found = frequencies[i];
               if (found.getIntervalMillis() == millis) {
                  break;
               }

               ++i;
            }

            if (found == null) {
               // Any value not among the four intervals, for example 3,600,000, throws instead of
               // falling back to a default.
               throw new RuntimeException("Undefined frequency: " + millis);
            } else {
               return found;
            }
         }

         public Companion(DefaultConstructorMarker marker) {
            this();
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
    * The private constructor limits the set to the nested Date and Error subclasses; the marker
    * constructor only delegates to it.
    */
   public abstract static class NextBackupDate {
      private NextBackupDate() {
      }

      public NextBackupDate(DefaultConstructorMarker marker) {
         this();
      }

      public static final class Date extends BackupScheduler.NextBackupDate {
         /**
          * Epoch milliseconds; 0 means no backup is scheduled.
          */
         private final long value;

         public Date(long value) {
            super(null);
            this.value = value;
         }

         @Override
         public boolean equals(Object other) {
            if (this != other) {
               if (other instanceof BackupScheduler.NextBackupDate.Date) {
                  BackupScheduler.NextBackupDate.Date that = (BackupScheduler.NextBackupDate.Date)other;
                  if (this.value == that.value) {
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
            long time = this.value;
            // XORs the high and low 32 bits, as Long.hashCode does. Example: 4,294,967,297 (2^32 +
            // 1) gives 1 ^ 1 = 0.
            return (int)(time ^ time >>> 32);
         }

         @Override
         public String toString() {
            return "Date(value=" + this.value + ")";
         }
      }

      public static final class Error extends BackupScheduler.NextBackupDate {
         private final Throwable throwable;

         public Error(Throwable throwable) {
            super(null);
            this.throwable = throwable;
         }

         @Override
         public boolean equals(Object other) {
            if (this != other) {
               if (other instanceof BackupScheduler.NextBackupDate.Error) {
                  BackupScheduler.NextBackupDate.Error that = (BackupScheduler.NextBackupDate.Error)other;
                  // Intrinsics.areEqual is a null-safe equals.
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
            // A null throwable hashes to 0.
            return cause != null ? cause.hashCode() : 0;
         }

         @Override
         public String toString() {
            return "Error(throwable=" + this.throwable + ")";
         }
      }
   }
}
