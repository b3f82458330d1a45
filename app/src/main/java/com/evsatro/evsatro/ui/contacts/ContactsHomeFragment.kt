/*
 * Drives the contacts backup home screen, which shows the last backup time and age, the planned
 * backup frequency and the deleted-contacts count, and links to restore, recovery of deleted
 * contacts and a manual backup. onViewReady wires each click action behind requestPermissionsThen,
 * and the two navigating rows also behind a network check. It then subscribes to the ViewModel's
 * LiveData, which updates the labels and enables or disables the rows. The ViewModel is taken from
 * hostFragment, so it is shared with other fragments under the same host, and onResume reloads the
 * last backup and the deleted count.
 */
package com.evsatro.evsatro.ui.contacts

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.AdjustAnalytics
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.contacts.common.ContactsDisplayUtils
import com.evsatro.evsatro.ui.contacts.recover.ContactsSelectorFragment
import com.evsatro.evsatro.ui.contacts.restore.BackupsSelectorFragment
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.ui.view.ProgressButton
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.BackupScheduler
import com.evsatro.cloudikecontacts.core.backup.ContactBackupProcessor
import com.telkomsel.cloudmax.R
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class ContactsHomeFragment : ContactsBaseFragment() {
    override val layoutId: Int = R.layout.fragment_contacts_home
    /**
     * Scoped to hostFragment rather than this fragment, so the state it holds is shared with other
     * screens under that host.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(hostFragment).get(ContactsViewModel::class.java)
    }
    /**
     * The pattern comes from a string resource; the formatter is built on first use and reused for
     * every later update.
     */
    private val dateFormat by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDateFormat(
            getString(R.string.backup__lastBackup__dateFormat)
        )
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Runs once, just before free_space is first drawn, when its measured height is known; a
        // free_space of height 0 hides the top image.
        OneShotPreDrawListener.add(requireView().findViewById(ViewIds.free_space)) {
            // Looked up through the nullable view, so the callback does nothing if the fragment
            // has no view by the time it fires.
            val topImg = this.view?.findViewById<AppCompatImageView>(ViewIds.top_img)
            if (topImg != null) {
                val freeSpace = requireView().findViewById<View>(ViewIds.free_space)
                topImg.setVisible(freeSpace.height > 0)
            }
        }
        // Sets the initial label from the planned processor's current frequency; the picker
        // rewrites it after each choice.
        requireView().findViewById<FontTextView>(ViewIds.backup_frequency_status).text =
            ContactsDisplayUtils.displayValue(ContactManager.getPlannedBackupProcessor().frequency)

        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_frequency).setOnClickListener {
            requestPermissionsThen { showBackupFrequencyPicker() }
        }
        // Navigates only once permissions are granted and checkNetwork returns true; otherwise the
        // tap does nothing further here.
        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_restore).setOnClickListener { v ->
            requestPermissionsThen {
                if (AppUtils.checkNetwork()) {
                    navigateTo(
                        BackupsSelectorFragment(), true,
                        BackupsSelectorFragment::class.java.simpleName
                    )
                }
            }
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_deleted).setOnClickListener {
            requestPermissionsThen {
                if (AppUtils.checkNetwork()) {
                    navigateTo(
                        ContactsSelectorFragment(), true,
                        ContactsSelectorFragment::class.java.simpleName
                    )
                }
            }
        }
        // The analytics event is logged before the permission request, so it is recorded even if
        // permission is then refused; progress is reported through the backupState observer.
        requireView().findViewById<ProgressButton>(ViewIds.backup_btn).setOnClickListener { v ->
            AdjustAnalytics.INSTANCE.logEvent("contacts_backup_manual", null)
            requestPermissionsThen { ContactManager.getBackupProcessor().startBackup() }
        }

        // All observers are bound to viewLifecycleOwner, so they stop delivering once the view is
        // destroyed.
        viewModel.backupState.observe(viewLifecycleOwner, Observer { setBackupState(it) })
        viewModel.deletedCount.observe(viewLifecycleOwner, Observer { count ->
            view.findViewById<FontTextView>(ViewIds.backup_deleted_status)?.let {
                it.text = count.toString()
            }
        })
        viewModel.lastBackupTime.observe(viewLifecycleOwner, Observer { updateLastBackup(it) })
        // If the error, or its direct cause, is an UnknownHostException, a no-internet toast is
        // shown and both fetches are queued to run once online. Every error is marked handled,
        // whichever branch it takes.
        viewModel.lastBackupErrorLiveData.observe(viewLifecycleOwner,
            Observer<ContactsViewModel.Error> {
                when {
                    it.content is UnknownHostException || it.content!!.cause is UnknownHostException -> {
                        AppUtils.showToast(R.string.common__error__noInternetConnection)
                        runWhenOnline {
                            viewModel.fetchLastBackup()
                            viewModel.fetchDeletedContacts()
                        }
                        it.isHandled = true
                        return@Observer
                    }
                }

                it.isHandled = true
            }
        )
    }

    /**
     * Both fetches run on every resume; their results arrive through the observers registered in
     * onViewReady.
     */
    override fun onResume() {
        super.onResume()
        viewModel.fetchLastBackup()
        viewModel.fetchDeletedContacts()
    }


    /**
     * A time of 0 or less is treated as no backup at all.
     */
    private fun updateLastBackup(timeUtc: Long) {
        if (timeUtc > 0L) {
            requireView().findViewById<FontTextView>(ViewIds.tv_last_backup).text =
                dateFormat.format(timeUtc)
            // Age counts UTC day boundaries crossed, not elapsed 24-hour spans, because toDays
            // truncates each epoch value separately. For example, a backup at 23:00 UTC viewed at
            // 01:00 UTC the next day gives 1, though only two hours passed.
            val backupAge =
                TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) -
                    TimeUnit.MILLISECONDS.toDays(timeUtc)
            requireView().findViewById<FontTextView>(ViewIds.contacts_description).text =
                if (backupAge == 0L) {
                    getString(R.string.contacts__description__today__backup)
                } else {
                    UiUtils.getQuantityString(
                        requireContext(),
                        R.plurals.contacts__description__not__today__backup,
                        backupAge.toInt()
                    )
                }
        } else {
            requireView().findViewById<FontTextView>(ViewIds.tv_last_backup)
                .setText(R.string.backup__lastBackup__none)
            requireView().findViewById<FontTextView>(ViewIds.contacts_description).text =
                getString(R.string.contacts__description__no__backups)
        }
    }

    private fun showBackupFrequencyPicker() {
        // A picked index maps straight back into values(), and the preselected index is the
        // current frequency's ordinal, so the list must stay in enum order.
        val frequencyValues = BackupScheduler.Frequency.values()
        val variants = frequencyValues
            .map { ContactsDisplayUtils.displayValue(it) }.toTypedArray()

        val dBuilder = AlertDialog.Builder(requireContext())
        dBuilder.setSingleChoiceItems(
            variants,
            ContactManager.getPlannedBackupProcessor().frequency.ordinal,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val freq = frequencyValues[which]
                    // Analytics is logged only for a real change, but the frequency is written
                    // even when the same item is picked again.
                    if (freq != ContactManager.getPlannedBackupProcessor().frequency) {
                        AdjustAnalytics.INSTANCE.logEvent(
                            "contacts_autobackup_frequency_changed",
                            null
                        )
                    }
                    ContactManager.getPlannedBackupProcessor().frequency = freq
                    // A planned backup ends the backup reminder and its logbook banner.
                    if (freq != BackupScheduler.Frequency.NONE) BackupNotificationScheduler.cancelAlarm(1)
                    dialog.dismiss()
                    // The label is re-read from the processor after assignment rather than taken
                    // from freq.
                    requireView().findViewById<FontTextView>(ViewIds.backup_frequency_status).text =
                        ContactsDisplayUtils.displayValue(
                            ContactManager.getPlannedBackupProcessor().frequency
                        )
                }
            })
        dBuilder.show()
    }

    /**
     * None leaves the UI untouched. Processing puts the button into progress and disables the four
     * rows, and any other state re-enables them.
     */
    private fun setBackupState(backupState: ContactBackupProcessor.BackupState) {
        if (backupState is ContactBackupProcessor.BackupState.None) return
        val isInProgress = backupState is ContactBackupProcessor.BackupState.Processing
        val isError = backupState is ContactBackupProcessor.BackupState.Failed

        requireView().findViewById<ProgressButton>(ViewIds.backup_btn).setInProgress(isInProgress)
        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_status)
            .isEnabled = !isInProgress
        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_frequency)
            .isEnabled = !isInProgress
        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_deleted)
            .isEnabled = !isInProgress
        requireView().findViewById<LinearLayoutCompat>(ViewIds.layout_backup_restore)
            .isEnabled = !isInProgress

        // On Failed, the network check runs again.
        if (isError) {
            AppUtils.checkNetwork()
        }
    }
}
