/*
 * Realm transaction that queries every CoreEvent whose isNew field is true and sets its synced
 * flag to false, inside the caller's write transaction. One stateless instance is shared.
 */
package com.evsatro.cloudikelogbook.manager;

import com.evsatro.cloudikelogbook.model.CoreEvent;

import io.realm.Realm;

final class MarkEventsReadTransaction implements Realm.Transaction {
    public static final MarkEventsReadTransaction INSTANCE = new MarkEventsReadTransaction();

    MarkEventsReadTransaction() {
    }

    @Override
    public final void execute(Realm transactionRealm) {
        for (CoreEvent coreEvt : transactionRealm.where(CoreEvent.class).equalTo("isNew", Boolean.valueOf(true)).findAll()) {
            coreEvt.setSynced(false);
        }
    }
}
