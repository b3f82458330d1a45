package com.evsatro.cloudikelogbook.realm;

import com.evsatro.logging.Logger2;

import io.realm.az;
import io.realm.bd;
import io.realm.bg;
import io.realm.g;
import io.realm.q;

/**
 * Steps run in sequence and each one bumps oldVersion. A database at version 1 therefore gets 1 ->
 * 2, 2 -> 3 and 3 -> 4, in that order, in a single call.
 */
public final class LogbookRealmMigration implements az {


    private final String tag = LogbookRealmMigration.class.getSimpleName();

    @Override
    public void a(g realm, long oldVersion, long newVersion) {
        bg schema = realm.m();

        if (oldVersion == 1) {
            Logger2.getLogger().info(tag, "Applying migration 1 -> 2");
            addTempField(schema);
            oldVersion++;
        }
        if (oldVersion == 2L) {
            Logger2.getLogger().info(tag, "Applying migration 2 -> 3");
            addEnableBackupEventModel(schema);
            oldVersion++;
        }
        if (oldVersion == 3L) {
            Logger2.getLogger().info(tag, "Applying migration 3 -> 4");
            removeEnableBackupFields(schema);
            oldVersion++;
        }
        // Any version still below newVersion fails here rather than opening with an older schema.
        // This includes a start version that no step above matches.
        if (oldVersion < newVersion) {
            throw new IllegalStateException("Migration missing from " + oldVersion + " to " + newVersion);
        }
    }

    private void addTempField(bg schema) {
        bd objectSchema = schema.a("LocalMediaUploadedEventModel");
        objectSchema.a("tempField", String.class);
    }

    private void addEnableBackupEventModel(bg schema) {
        String coreEventModel = "CoreEventModel";
        schema.b("EnableBackupEventModel")
                .a("id", String.class, q.PRIMARY_KEY)
                .a("message", String.class)
                .a("title", String.class)
                .a("coreEvent", schema.a(coreEventModel));
    }

    /**
     * Refers to message and title, which the 2 -> 3 step declares, so it must run after that step.
     */
    private void removeEnableBackupFields(bg schema) {
        bd objectSchema = schema.a("EnableBackupEventModel");
        objectSchema.a("message");
        objectSchema.a("title");
    }

}
