package com.evsatro.cloudikefiles.core.realm;

import com.evsatro.cloudikefiles.core.model.CacheInfo;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.FileRecord;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.model.UploadTask;

import io.realm.annotations.RealmModule;

/**
 * The files core's model classes, the schema of evsatro_files.realm.
 */
@RealmModule(classes = {FileRecord.class, UploadTask.class, DownloadTask.class, SyncItem.class, CacheInfo.class})
public final class FilesRealmModule {
}
