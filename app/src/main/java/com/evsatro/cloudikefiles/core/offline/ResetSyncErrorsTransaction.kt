package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.model.SyncItem
import io.realm.au

internal object ResetSyncErrorsTransaction : au.a_2 {

    override fun a(realm: au) {
        // Both SYNC_ERROR and FATAL_SYNC_ERROR items go back to PENDING, so fatal failures are
        // retried too; items in other statuses are left unchanged.
        realm.b(SyncItem::class.java)
            .a(
                "status",
                arrayOf(
                    SyncItem.SyncStatus.SYNC_ERROR.name,
                    SyncItem.SyncStatus.FATAL_SYNC_ERROR.name
                )
            )
            .c()
            .forEach {
                it.status = SyncItem.SyncStatus.PENDING.name
            }
    }

}
