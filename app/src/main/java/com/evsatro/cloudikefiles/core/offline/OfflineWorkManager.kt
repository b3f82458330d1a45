/*
 * Runs offline-sync work on two thread pools: one pool of CPU-count-plus-one inspector threads and
 * one updater thread. start() builds fresh executors where needed, subscribes to network changes
 * and fills the inspector queue; each reconnect first resets errored sync items to pending, then
 * tops inspectors up again. stop() disposes the subscription, interrupts both pools and returns a
 * Completable that finishes once both have terminated. start() throws until that Completable has
 * completed.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.fs.ExecutorCompletable
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver.NetworkState
import com.evsatro.logging.Logger2
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class OfflineWorkManager {

    private var inspectorExecutor: InspectorExecutor? = null
    private var updaterExecutor: UpdaterExecutor? = null
    private var disposable: io.reactivex.disposables.Disposable? = null
    private var stopSubject: io.reactivex.subjects.CompletableSubject? = null
    /**
     * Supplies each new inspector's id; it is never reset, so ids keep rising across stop and
     * start cycles.
     */
    private val idCounter = AtomicInteger()

    @Synchronized
    private fun startInspectors() {
        Logger2.logger.debug(TAG, "Starting Inspectors")
        inspectorExecutor?.let {
            if (!it.isShutdown && !it.isTerminating && !it.isTerminated) {
                // The executor queue holds only tasks no thread has taken yet, so running
                // inspectors are not counted; the cast requires that only OfflineInspector
                // instances are submitted here.
                val count = it.queue.map { runnable -> runnable as OfflineInspector }
                    .filter { inspector -> !inspector.isCancelled }
                    .count()
                Logger2.logger.debug(TAG, "Number of inspectors: $count")
                // Tops the queue up to MAX_INSPECTORS waiting inspectors: with 4 CPUs the limit is
                // 5, so 2 live queued inspectors lead to 3 new ones (i = 2, 3, 4).
                for (i in count until MAX_INSPECTORS) {
                    it.execute(OfflineInspector(idCounter.getAndIncrement(), this))
                }
            }
        }
    }

    @Synchronized
    fun startOneInspector() {
        Logger2.logger.debug(TAG, "Starting one inspector")
        inspectorExecutor?.let {
            if (!it.isShutdown && !it.isTerminating && !it.isTerminated) {
                val count = it.queue.map { runnable -> runnable as OfflineInspector }
                    .filter { inspector -> !inspector.isCancelled }
                    .count()
                Logger2.logger.debug(TAG, "Number of inspectors: $count")
                // Adds at most one inspector, and only while fewer than MAX_INSPECTORS are
                // waiting.
                if (count < MAX_INSPECTORS) {
                    it.execute(OfflineInspector(idCounter.getAndIncrement(), this))
                }
            }
        }
    }

    @Synchronized
    fun startUpdater() {
        Logger2.logger.debug(TAG, "Starting Updater")
        updaterExecutor?.let {
            if (!it.isShutdown && !it.isTerminating && !it.isTerminated) {
                val count = it.queue.map { runnable -> runnable as FsOfflineUpdater }
                    .filter { updater -> !updater.isCancelled }
                    .count()
                Logger2.logger.debug(TAG, "Number of updaters: $count")
                // One queued updater plus one more are accepted; further calls add nothing until
                // the queue drains below two.
                if (count < 2) {
                    it.execute(FsOfflineUpdater())
                }
            }
        }
    }

    @Synchronized
    fun start() {
        Logger2.logger.info(TAG, "Manager starting")
        // While a stop is still running, stopSubject is incomplete, so callers must wait for the
        // Completable from stop() before starting again.
        if (stopSubject?.hasComplete() == false) throw IllegalStateException("Manager did not stopped yet")
        // A shut-down ThreadPoolExecutor cannot accept new tasks, so each restart builds a new
        // one.
        if (inspectorExecutor == null || inspectorExecutor!!.isShutdown || inspectorExecutor!!.isTerminating || inspectorExecutor!!.isTerminated) {
            inspectorExecutor = InspectorExecutor()
        }
        if (updaterExecutor == null || updaterExecutor!!.isShutdown || updaterExecutor!!.isTerminating || updaterExecutor!!.isTerminated) {
            updaterExecutor = UpdaterExecutor()
        }
        if (disposable == null || disposable!!.isDisposed) {
            // The subscription is replaced only after stop() disposes it, so repeated start()
            // calls add no extra listeners.
            disposable = FileManager.getInstance().networkConditionSubject
                .subscribe(object : io.reactivex.functions.Consumer<Any> {
                    override fun accept(o: Any) {
                        val networkState = o as NetworkState
                        if (networkState.connected) {
                            // Failed items go back to pending before the inspectors restart
                            FileManager.getInstance().realm.use {
                                it.executeTransaction(ResetSyncErrorsTransaction)
                            }
                            startInspectors()
                        }
                    }
                })
        }
        startInspectors()
    }

    @Synchronized
    fun stop(): io.reactivex.Completable {
        Logger2.logger.info(TAG, "Manager stopping")
        // A call during an unfinished stop skips this block and returns the same pending
        // Completable.
        if (stopSubject == null || stopSubject!!.hasComplete()) {
            disposable?.dispose()
            stopSubject = io.reactivex.subjects.CompletableSubject.create()
            // Both pools missing or already shut down leaves nothing to wait for, so the result
            // completes at once.
            if (inspectorExecutor == null || inspectorExecutor!!.isShutdown) {
                if (updaterExecutor == null || updaterExecutor!!.isShutdown) {
                    Logger2.logger.debug(
                        TAG, "Inspector and Updater executors already stopped"
                    )
                    stopSubject?.onComplete()
                    return stopSubject!!
                }
            }
            val inspectorDone: io.reactivex.Completable = if (inspectorExecutor != null) {
                io.reactivex.Completable.create(ExecutorCompletable(inspectorExecutor!!))
            } else {
                Logger2.logger.debug(TAG, "Inspector executor already stopped")
                io.reactivex.Completable.complete()
            }
            val updaterDone: io.reactivex.Completable = if (updaterExecutor != null) {
                io.reactivex.Completable.create(ExecutorCompletable(updaterExecutor!!))
            } else {
                Logger2.logger.debug(TAG, "Updater executor already stopped")
                io.reactivex.Completable.complete()
            }
            // stopSubject completes only once both the inspector and updater waits have completed.
            io.reactivex.Completable.mergeArray(inspectorDone, updaterDone).subscribe(object : io.reactivex.functions.Action {
                override fun run() {
                    Logger2.logger.debug(
                        TAG, "Inspector and Updater executors stopped"
                    )
                    stopSubject?.onComplete()
                }
            })
            // shutdownNow interrupts running tasks and drops queued ones, so waiting inspectors
            // and updaters never start.
            inspectorExecutor?.shutdownNow()
            updaterExecutor?.shutdownNow()
        }
        return stopSubject!!
    }

    /**
     * One thread runs queued updaters in turn; beforeExecute names it and hands it to the updater
     * before the run.
     */
    private class UpdaterExecutor : ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()
    ) {
        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            t.name = "Updater"
            (r as FsOfflineUpdater).setThread(t)
        }
    }

    /**
     * Core and maximum size are both MAX_INSPECTORS, and each inspector receives its worker thread
     * before running.
     */
    private class InspectorExecutor : ThreadPoolExecutor(
        MAX_INSPECTORS, MAX_INSPECTORS, 0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>()
    ) {
        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            t.name = "Inspector"
            (r as OfflineInspector).setThread(t)
        }
    }

    companion object {
        private const val TAG = "OfflineWorkMgr"

        private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
        /**
         * One inspector thread per CPU plus one, for example 9 on an 8-core device.
         */
        private val MAX_INSPECTORS = CPU_COUNT + 1

    }
}
