package com.evsatro.cloudikelogbook.realm;

import com.evsatro.cloudikelogbook.model.AlbumEvent;
import com.evsatro.cloudikelogbook.model.AlbumReference;
import com.evsatro.cloudikelogbook.model.CoreEvent;
import com.evsatro.cloudikelogbook.model.EventCounter;
import com.evsatro.cloudikelogbook.model.EventRef;
import com.evsatro.cloudikelogbook.model.FamilyEvent;
import com.evsatro.cloudikelogbook.model.IdsEvent;
import com.evsatro.cloudikelogbook.model.ItemEvent;
import com.evsatro.cloudikelogbook.model.MessageEvent;
import com.evsatro.cloudikelogbook.model.UploadSchedule;

import io.realm.annotations.RealmModule;

/**
 * The logbook's model classes, the schema of evsatro_logbook.realm.
 */
@RealmModule(classes = {AlbumEvent.class, AlbumReference.class, CoreEvent.class, EventCounter.class, EventRef.class,
        FamilyEvent.class, IdsEvent.class, ItemEvent.class, MessageEvent.class, UploadSchedule.class})
public final class LogbookRealmModule {
}
