/*
 * Moves every sync item in SYNC_ERROR or FATAL_SYNC_ERROR status back to PENDING, inside the Realm
 * transaction that runs it.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.model.SyncItem
import io.realm.Realm

internal object ResetSyncErrorsTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(SyncItem::class.java)
            .`in`(
                "status",
                arrayOf(
                    SyncItem.SyncStatus.SYNC_ERROR.name,
                    SyncItem.SyncStatus.FATAL_SYNC_ERROR.name
                )
            )
            .findAll()
            .forEach {
                // Status is stored as the enum's name, so both the query and this assignment use
                // name strings.
                it.status = SyncItem.SyncStatus.PENDING.name
            }
    }

}
