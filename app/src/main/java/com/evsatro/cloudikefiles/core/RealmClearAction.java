/*
 * A Realm transaction used by logout that deletes every SyncItem, DownloadTask, UploadTask and
 * FileRecord object. executeTransaction cancels the transaction if a delete throws, and tables of
 * other classes are not touched.
 */
package com.evsatro.cloudikefiles.core;

import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.FileRecord;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.model.UploadTask;

import io.realm.Realm;

final class RealmClearAction implements Realm.Transaction {
    public final static RealmClearAction INSTANCE = new RealmClearAction();

    @Override
    public final void execute(Realm it) {
        it.delete(SyncItem.class);
        it.delete(DownloadTask.class);
        it.delete(UploadTask.class);
        it.delete(FileRecord.class);
    }
}
