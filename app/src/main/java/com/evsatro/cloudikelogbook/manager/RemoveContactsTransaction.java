/*
 * Realm transaction that finds each EventRef whose core event has the contacts type and deletes
 * both objects. One stateless instance is shared.
 */
package com.evsatro.cloudikelogbook.manager;

import com.evsatro.cloudikelogbook.model.CoreEvent;
import com.evsatro.cloudikelogbook.model.EventRef;

import io.realm.Realm;

final class RemoveContactsTransaction implements Realm.Transaction {
    public static final RemoveContactsTransaction INSTANCE = new RemoveContactsTransaction();

    RemoveContactsTransaction() {
    }

    @Override
    public final void execute(Realm transactionRealm) {
        for (EventRef eventRef : transactionRealm.where(EventRef.class).equalTo("coreEvent.type", CoreEvent.EventType.ENABLE_CONTACTS.getValue()).findAll()) {
            if (eventRef != null) {
                // Deleted before the reference, since the reference is the only path to it here.
                eventRef.getCoreEvent().deleteFromRealm();
                eventRef.deleteFromRealm();
            }
        }
    }
}
