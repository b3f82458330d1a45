/*
 * Schedules one-shot wake-up alarms that later fire BackupNotificationReceiver to remind the user
 * to turn on media upload and backup, and cancels them again. scheduleReminders computes one base
 * time, registers an alarm per disabled feature through scheduleAlarm and createPendingIntent, and
 * logs a LogbookManager event for each. cancelAlarm rebuilds a matching PendingIntent to drop an
 * alarm and clears the related events. The request code 0 or 1 ties each alarm, its PendingIntent
 * and its logbook events together.
 */
package com.evsatro.evsatro.notifications.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.cloudikelogbook.manager.LogbookManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class BackupNotificationScheduler {

    public static void scheduleReminders(boolean isMediaEnabled, boolean isPhotoBackupEnabled) {
        Context context = ConnectionManager.getContext();
        long timeInMillis = getNextReminderTime();

        // With both features off, the media alarm gets the base time and the backup alarm fires 24
        // hours later; with only backup off, its alarm takes the base time itself.
        if (!isMediaEnabled) {
            LogbookManager.getSharedInstance().logAutoUploadEnabled(System.currentTimeMillis());
            scheduleAlarm(context, timeInMillis, 0);
            // The second reminder follows one day later
            timeInMillis += TimeUnit.DAYS.toMillis(1);
        }

        if (!isPhotoBackupEnabled) {
            LogbookManager.getSharedInstance().logContactsEnabled(System.currentTimeMillis());
            scheduleAlarm(context, timeInMillis, 1);
        }
    }

    private static PendingIntent createPendingIntent(Context context,
                                                     int requestCode) {
        Intent intent = new Intent(context, BackupNotificationReceiver.class);
        intent.putExtra("requestCode", requestCode);
        // Using requestCode as the PendingIntent request code keeps the two alarms distinct, so
        // scheduling one does not replace the other.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static void scheduleAlarm(Context context, long timeInMillis,
                                      int requestCode) {
        AlarmManager alarmManager = (AlarmManager)ConnectionManager.getContext().getSystemService(
            Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, createPendingIntent(context,
                requestCode));
    }

    public static void cancelAlarm(int requestCode) {
        Context context = ConnectionManager.getContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(
            Context.ALARM_SERVICE);
        // This intent lacks the extra, but PendingIntent matching ignores extras, so it still
        // finds the alarm made for the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(
            context, BackupNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null)
            alarmManager.cancel(pendingIntent);

        // Any request code other than 1 clears the auto-upload events.
        if (requestCode == 1)
            LogbookManager.getSharedInstance().removeContactsEvents();
        else
            LogbookManager.getSharedInstance().removeAutoUploadEvents();
    }

    // Tomorrow at 20:00
    private static long getNextReminderTime() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding the day after fixing 20:00 gives the next evening whatever the current hour: at
        // 09:15 or at 23:59 the result is 20:00 tomorrow, and month ends roll over.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTimeInMillis();
    }
}
