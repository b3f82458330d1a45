/*
 * Realm transaction that makes sure the root folder record exists. It looks for a record with path
 * "/" and an empty parentPath. Only if none matches does it insert a folder record with those
 * keys, mime type root and name Root. FileBrowser.ensureRootDirectory runs it.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.cloudikefiles.core.model.FileRecord;

import io.realm.Realm;
import io.realm.RealmModel;

import kotlin.Unit;

final class RootCreator implements Realm.Transaction {
    public static final RootCreator INSTANCE = new RootCreator();

    RootCreator() {
    }

    @Override
    public final void execute(Realm realm) {
        FileRecord fileRecord = (FileRecord) realm.where(FileRecord.class).equalTo("path", "/").equalTo("parentPath", "").findFirst();
        // Create the root record only once
        if (fileRecord == null) {
            fileRecord = new FileRecord();
            fileRecord.setPath("/");
            fileRecord.setParentPath("");
            fileRecord.setMimeType("root");
            fileRecord.setName("Root");
            fileRecord.setFolder(true);
            Unit unit = Unit.INSTANCE;
            realm.copyToRealm((RealmModel) fileRecord);
        }
    }
}
