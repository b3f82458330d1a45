/*
 * Schedules and runs a job that may post a low-storage notification, at most once a week. On API
 * 24 and later, the job fires when media-store image or video content changes. Such
 * content-triggered jobs fire once, so each run schedules the job again. Before API 24, a periodic
 * job is used instead. schedule() picks the job id from the API level, and onStartJob uses that id
 * to decide whether to reschedule.
 */
package com.evsatro.evsatro.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.AppFlags
import com.evsatro.evsatro.notifications.NotificationHelper
import com.evsatro.evsatro.work.ConnectionManager as Connection
import com.evsatro.cloudikecleaner.core.CleanerClient

class MemoryCleanerJobService : JobService() {

    /**
     * Returning false tells JobScheduler that all work finished synchronously inside this call.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        when (params.jobId) {
            CleanerJobType.CLEANER_CHECK_STORAGE_SPACE_PERIODIC.value -> {
                cleanStorage()
            }

            CleanerJobType.CLEANER_CHECK_STORAGE_SPACE_CONTENT_TRIGGER.value -> {
                cleanStorage()
                // Passing true skips the pending check, so a new content trigger is always
                // registered for the next media change.
                schedule(true)
            }
        }

        return false
    }

    private fun cleanStorage() {
        if (!AppFlags.MEMORY_CLEANER_ENABLED) return

        val prefs = Connection.getPrefs()
        val lastTimeNotified = prefs.getLastMemoryCleanerNotificationTime()
        val nowTime = System.currentTimeMillis()

        // Users without an auth token are never notified, and their timestamp is left untouched.
        if (prefs.getAuthToken() == null) return

        // 7*24*60*60*1000 = 604,800,000 ms, which still fits in Int before widening to Long.
        val constNotificationInterval: Long =
            7 * 24 * 60 * 60 * 1000 // 1 week

        // For example, if the last notice was 3 days ago, 259,200,000 < 604,800,000, so the method
        // returns early.
        if (nowTime - lastTimeNotified < constNotificationInterval) return

        if (CleanerClient.isLowStorage()) {
            NotificationHelper.showLowMemoryNotification()

            // The timestamp advances only when a notification is shown, so the week is counted
            // from the last notice, not the last check.
            prefs.setLastMemoryCleanerNotificationTime(nowTime)
        }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks JobScheduler to retry the job if it is stopped mid-run.
        return true
    }

    companion object {
        @JvmStatic
        fun schedule(forceReschedule: Boolean) {
            val jobId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                CleanerJobType.CLEANER_CHECK_STORAGE_SPACE_CONTENT_TRIGGER.value
            } else {
                CleanerJobType.CLEANER_CHECK_STORAGE_SPACE_PERIODIC.value
            }

            // Without the force flag, an already pending job with the same id is kept. Otherwise,
            // scheduling with that id replaces it.
            if (isJobPending(jobId) && !forceReschedule) return

            val context = Connection.getContext()

            val serviceName = ComponentName(context, MemoryCleanerJobService::class.java)
            val builder = JobInfo.Builder(jobId, serviceName)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addContentTriggers(builder)
            } else {
                setPeriodicTrigger(builder)
            }

            val scheduler =
                Connection.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(builder.build())
        }

        fun isJobPending(jobId: Int): Boolean {
            val scheduler =
                Connection.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val pendingJobs = scheduler.allPendingJobs ?: return false

            for (info in pendingJobs) {
                if (info.id == jobId) {
                    return true
                }
            }

            return false
        }

        @RequiresApi(Build.VERSION_CODES.N)
        private fun addContentTriggers(builder: JobInfo.Builder) {
            // The descendants flag also reacts to changes reported for child URIs of each item.
            builder.addTriggerContentUri(
                JobInfo.TriggerContentUri(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                )
            )
            builder.addTriggerContentUri(
                JobInfo.TriggerContentUri(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                )
            )
        }

        private fun setPeriodicTrigger(builder: JobInfo.Builder) {
            // 1000*60*5 = 300,000 ms, a five-minute period.
            val timeout = (1000 * 60 * 5).toLong()
            builder.setPeriodic(timeout)
        }
    }

}
