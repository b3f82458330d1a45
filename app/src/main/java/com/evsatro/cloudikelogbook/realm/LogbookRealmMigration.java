/*
 * Upgrades the schema of an older local Realm store to the current version, one step at a time.
 * migrate checks the stored version against each known step in ascending order. Each matching step
 * changes the schema and bumps the local version so the next check can match, which means a store
 * at version 1 gets all three steps in sequence. If the chain ends below newVersion, migrate
 * throws instead of returning.
 */
package com.evsatro.cloudikelogbook.realm;

import com.evsatro.logging.Logger2;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public final class LogbookRealmMigration implements RealmMigration {


    private final String tag = LogbookRealmMigration.class.getSimpleName();

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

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
        // Reached when no step covers the stored version. For example, old 4 and new 5 leaves
        // oldVersion at 4 and throws.
        if (oldVersion < newVersion) {
            throw new IllegalStateException("Migration missing from " + oldVersion + " to " + newVersion);
        }
    }

    private void addTempField(RealmSchema schema) {
        RealmObjectSchema objectSchema = schema.get("LocalMediaUploadedEventModel");
        objectSchema.addField("tempField", String.class);
    }

    /**
     * Requires CoreEventModel to already exist in the schema, since the coreEvent link field is
     * built from its schema.
     */
    private void addEnableBackupEventModel(RealmSchema schema) {
        String coreEventModel = "CoreEventModel";
        schema.create("EnableBackupEventModel")
                .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("message", String.class)
                .addField("title", String.class)
                .addRealmObjectField("coreEvent", schema.get(coreEventModel));
    }

    /**
     * Undoes part of the previous step, so afterwards EnableBackupEventModel keeps only id and
     * coreEvent.
     */
    private void removeEnableBackupFields(RealmSchema schema) {
        RealmObjectSchema objectSchema = schema.get("EnableBackupEventModel");
        objectSchema.removeField("message");
        objectSchema.removeField("title");
    }

}
