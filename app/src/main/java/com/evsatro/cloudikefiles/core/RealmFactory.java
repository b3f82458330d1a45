/*
 * Builds the Realm configuration for evsatro_files.realm once, when FileManager's lazy value is
 * first read. It reads the schema version stored on disk, then targets version 2. A stored version
 * of 0 or less lets Realm delete the file when the schema differs, and any higher version goes
 * through FilesRealmMigration.
 */
package com.evsatro.cloudikefiles.core;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikefiles.core.realm.FilesRealmMigration;
import com.evsatro.cloudikefiles.core.realm.FilesRealmModule;

import io.realm.DynamicRealm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RealmFactory extends Lambda implements Function0 {
    public final static RealmFactory INSTANCE = new RealmFactory();


    @Override
    public Object invoke() {
        return this.createRealm();
    }

    public final RealmConfiguration createRealm() {
        // Open without a schema version to read the version stored on disk
        DynamicRealm srcRealm = DynamicRealm.getInstance(
                (new RealmConfiguration.Builder()).name("evsatro_files.realm").build()
        );
        long oldSchemaVersion = srcRealm.getVersion();
        srcRealm.close();
        Logger2.getLogger().i("FileMgr", "Database old schema version " + oldSchemaVersion + "; " + "new version " + 2);
        RealmConfiguration.Builder builder = (new RealmConfiguration.Builder()).name("evsatro_files.realm").schemaVersion(2L).modules((Object)(new FilesRealmModule()), new Object[0]);
        RealmConfiguration.Builder configured;
        // Example: a stored version of 0 makes a schema mismatch wipe the data rather than migrate
        // it, while a stored version of 1 runs the migration from 1 to 2.
        if (oldSchemaVersion <= 0L) {
            configured = builder.deleteRealmIfMigrationNeeded();
        } else {
            RealmMigration migration = (RealmMigration)(new FilesRealmMigration());
            configured = builder.migration(migration);
        }

        RealmConfiguration configuration = configured.build();
        return configuration;
    }

    RealmFactory() {
        // The arity 0 matches Function0; invoke only delegates to createRealm.
        super(0);
    }

}
