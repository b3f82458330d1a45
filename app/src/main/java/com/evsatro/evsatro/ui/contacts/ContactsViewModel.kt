/*
 * Exposes contact backup, deleted-contact recovery and backup restore to the UI through LiveData,
 * and loads the last backup time, the deleted contacts and the backup list from ContactManager.
 * Construction starts a backup-list fetch and subscribes on the main thread to the three
 * processors' state streams. When a backup, recovery or restore finishes, refreshWithDelay reloads
 * all three data sets. Each fetch keeps its own Disposable as an in-flight guard. updateContacts
 * and updateBackups remember the last list given so it can be resubmitted, clearContacts and
 * clearBackups drop it and cancel, and onCleared disposes the fetch and state subscriptions.
 */
package com.evsatro.evsatro.ui.contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evsatro.logging.LoggerProvider
import com.evsatro.evsatro.ui.utils.FreshLiveData
import com.evsatro.evsatro.ui.utils.SingleEvent
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.ContactBackupProcessor
import com.evsatro.cloudikecontacts.core.bookfetch.ContactsRestorer
import com.evsatro.cloudikecontacts.core.dto.BookItem
import com.evsatro.cloudikecontacts.core.dto.ContactItem
import com.evsatro.cloudikecontacts.core.recover.ContactRecoverer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ContactsViewModel : ViewModel() {

    /**
     * The stored lastBackup and deletedContactsSize values seed the LiveData below, so observers
     * get the cached values before any fetch returns; successful fetches and 404 responses write
     * back to them.
     */
    private val prefs = ConnectionManager.getPrefs()

    private val logger get() = LoggerProvider.getLogger()

    private var backupsDisposable: Disposable? = null
    private var lastBackupDisposable: Disposable? = null
    private var deletedContactsDisposable: Disposable? = null

    /**
     * The last list passed to updateContacts, kept so a later call with no argument submits it
     * again; it is set to null on Completed and in clearContacts.
     */
    private var pendingContacts: List<ContactItem>? = null
    /**
     * The same as pendingContacts, for updateBackups and the restore processor.
     */
    private var pendingBackups: List<BookItem>? = null

    private val lastBackupTimeData = MutableLiveData(prefs.lastBackup)
    class Error(throwable: Throwable) : SingleEvent<Throwable>(throwable)

    private val lastBackupError = FreshLiveData<Error>()
    private val contactsData = MutableLiveData<List<ContactItem>>()
    private val deletedCountData = MutableLiveData(prefs.deletedContactsSize)
    private val deletedContactsError = FreshLiveData<Error>()
    private val backupsData = MutableLiveData<List<BookItem>>()
    private val backupsError = FreshLiveData<Error>()

    private val backupStateData = MutableLiveData<ContactBackupProcessor.BackupState>()
    private val recoverStateData = MutableLiveData<ContactRecoverer.RecoverState>()
    private val restoreStateData = MutableLiveData<ContactsRestorer.RestoreState>()

    val lastBackupTime: LiveData<Long> get() = lastBackupTimeData
    val lastBackupErrorLiveData: LiveData<Error> get() = lastBackupError

    val contacts: LiveData<List<ContactItem>> get() = contactsData
    val deletedCount: LiveData<Int> get() = deletedCountData
    val deletedContactsErrorLiveData: LiveData<Error> get() = deletedContactsError

    val backups: LiveData<List<BookItem>> get() = backupsData
    val backupsErrorLiveData: LiveData<Error> get() = backupsError

    val backupState: LiveData<ContactBackupProcessor.BackupState> get() = backupStateData
    val recoverState: LiveData<ContactRecoverer.RecoverState> get() = recoverStateData
    val restoreState: LiveData<ContactsRestorer.RestoreState> get() = restoreStateData

    private var backupStateSubscription: Disposable? = null
    private var recoverStateSubscription: Disposable? = null
    private var restoreStateSubscription: Disposable? = null

    init {
        fetchBackups()
        // Done is not published at once: the processor state is reset, and Done reaches
        // backupStateData only from the delayed refresh callback, about three seconds later and
        // after the three fetches have been started but not finished.
        backupStateSubscription = ContactManager.getBackupProcessor().observeState().observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it) {
                is ContactBackupProcessor.BackupState.Done -> {
                    ContactManager.getBackupProcessor().resetState()
                    refreshWithDelay {
                        backupStateData.value = it
                    }
                }

                else -> {
                    backupStateData.value = it
                }
            }
        }
        // Every recover state is forwarded; on Completed the pending list is dropped so a
        // no-argument updateContacts does not resubmit finished work.
        recoverStateSubscription = ContactManager.getRecoverProcessor().observeState().observeOn(AndroidSchedulers.mainThread()).subscribe {
            recoverStateData.value = it
            if (it is ContactRecoverer.RecoverState.Completed) {
                pendingContacts = null
                refreshWithDelay()
            }
        }
        // Same pattern as the recover stream, for restores and pendingBackups.
        restoreStateSubscription = ContactManager.getRestoreProcessor().state.observeOn(AndroidSchedulers.mainThread()).subscribe {
            restoreStateData.value = it
            if (it is ContactsRestorer.RestoreState.Completed) {
                pendingBackups = null
                refreshWithDelay()
            }
        }
    }

    // Reloads last backup, deleted contacts and backups after 3 seconds, then runs onDone
    private fun refreshWithDelay(onDone: (() -> Unit)? = null) {
        // The coroutine belongs to viewModelScope, so clearing the ViewModel during the delay
        // cancels it and none of the fetches or onDone run.
        viewModelScope.launch {
            delay(3_000)
            if (isActive) {
                fetchLastBackup()
                fetchDeletedContacts()
                fetchBackups()
                onDone?.invoke()
            }
        }
    }

    fun fetchLastBackup() {
        // The request starts only when ContactManager is prepared and no request is running: a
        // null or disposed Disposable makes the comparison true, e.g. null != false is true, while
        // a live one gives false != false, which is false, so a repeated call is ignored until the
        // callback resets the field to null.
        if (ContactManager.instance.isPrepared() && lastBackupDisposable?.isDisposed != false) {
            lastBackupDisposable =
                ContactManager.getBackupProcessor().refreshLastBackupDate().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    onError = {
                        lastBackupDisposable = null
                        if (it is HttpException && it.code() == 404) {
                            // A 404 is taken to mean there is no backup book, so the time is set
                            // to 0 both in LiveData and in prefs rather than reported as an error.
                            lastBackupTimeData.value = 0
                            prefs.lastBackup = 0
                            logger.debug(
                                javaClass.simpleName,
                                "fetchLastBackup> 404 - book not found"
                            )
                        } else {
                            logger.error(javaClass.simpleName, "Error fetchLastBackup>", it)
                            // Other failures reach the error LiveData only when the stored
                            // lastBackup is negative; otherwise the cached time already shown
                            // stays as it is.
                            if (prefs.lastBackup < 0) {
                                lastBackupError.value = Error(it)
                            }
                        }
                    },
                    onSuccess = {
                        lastBackupDisposable = null
                        lastBackupTimeData.value = it
                        prefs.lastBackup = it
                        logger.debug(javaClass.simpleName, "fetchLastBackup> $it")
                    }
                )
        }
    }

    fun fetchDeletedContacts() {
        // Guarded in the same way as fetchLastBackup, with its own Disposable.
        if (ContactManager.instance.isPrepared() && deletedContactsDisposable?.isDisposed != false) {
            deletedContactsDisposable = ContactManager.getRecoverProcessor().deletedContacts.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    deletedContactsDisposable = null
                    if (it is HttpException && it.code() == 404) {
                        // A 404 clears the list and stores a count of 0, the same outcome as an
                        // empty successful result.
                        contactsData.value = emptyList()
                        deletedCountData.value = 0
                        prefs.deletedContactsSize = 0
                        logger.debug(
                            javaClass.simpleName, "fetchDeletedContacts> 404 - book not found"
                        )
                    } else {
                        logger.error(javaClass.simpleName, "fetchDeletedContacts> error", it)
                        deletedContactsError.value = Error(it)
                    }
                },
                onSuccess = {
                    deletedContactsDisposable = null
                    contactsData.value = it
                    deletedCountData.value = it.size
                    prefs.deletedContactsSize = it.size
                    logger.debug(javaClass.simpleName, "fetchDeletedContacts> size ${it.size}")
                }
            )
        }
    }

    fun fetchBackups() {
        // Unlike the other two fetches, there is no 404 case here: every failure is logged and
        // posted to backupsError.
        if (ContactManager.instance.isPrepared() && backupsDisposable?.isDisposed != false) {
            backupsDisposable = ContactManager.getRestoreProcessor().fetchBooks().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    backupsDisposable = null
                    logger.error(javaClass.simpleName, "fetchBackups> error", it)
                    backupsError.value = Error(it)
                },
                onSuccess = {
                    backupsDisposable = null
                    backupsData.value = it
                    logger.debug(javaClass.simpleName, "fetchBackups> size ${it.size}")
                }
            )
        }
    }

    /**
     * JvmOverloads also generates a no-argument overload for Java callers. A non-null argument
     * replaces the pending list; then whatever is pending is sent to recover. With a null argument
     * and nothing pending, nothing happens.
     */
    @JvmOverloads fun updateContacts(contacts: List<ContactItem>? = null) {
        contacts?.let { this.pendingContacts = it }
        this.pendingContacts?.let {
            ContactManager.getRecoverProcessor().recover(it)
        }
    }

    /**
     * Same contract as updateContacts, but it starts a restore of the given books.
     */
    @JvmOverloads fun updateBackups(backups: List<BookItem>? = null) {
        backups?.let { this.pendingBackups = it }
        this.pendingBackups?.let {
            ContactManager.getRestoreProcessor().startRestore(it)
        }
    }

    /**
     * Dropping the pending list first means a later no-argument updateContacts does nothing; the
     * delayed refresh then reloads the data after the cancel.
     */
    fun clearContacts() {
        pendingContacts = null
        ContactManager.getRecoverProcessor().cancel()
        refreshWithDelay()
    }

    fun clearBackups() {
        pendingBackups = null
        ContactManager.getRestoreProcessor().cancelRestore()
        refreshWithDelay()
    }

    /**
     * The fetch and state subscriptions are disposed here; coroutines from refreshWithDelay are
     * cancelled with viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        backupsDisposable?.dispose()
        backupStateSubscription?.dispose()
        recoverStateSubscription?.dispose()
        restoreStateSubscription?.dispose()
        lastBackupDisposable?.dispose()
        deletedContactsDisposable?.dispose()
    }
}
