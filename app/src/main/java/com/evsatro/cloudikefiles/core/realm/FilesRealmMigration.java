/*
 * Upgrades the Realm schema one version at a time. Going from version 1 adds the FileCacheModel
 * class, and going from 2 runs the v2-to-v3 step. The migration throws if the requested version is
 * still not reached after these steps.
 */
package com.evsatro.cloudikefiles.core.realm;

import com.evsatro.logging.Logger2;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import kotlin.jvm.internal.Intrinsics;

public final class FilesRealmMigration implements RealmMigration {
    /**
     * Used as the tag on this class's debug log lines.
     */
    private final String tag = FilesRealmMigration.class.getSimpleName();

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        Intrinsics.checkNotNullParameter(realm, "realm");
        RealmSchema schema = realm.getSchema();
        // These are separate ifs, not else-ifs, so a version 1 database runs 1->2 and then, when the
        // target is past 2, 2->3 in order.
        if (oldVersion == 1) {
            Logger2.getLogger().debug(this.tag, "Applying migration 1 -> 2");
            Intrinsics.checkNotNullExpressionValue(schema, "schema");
            createFileCacheModel(schema);
            // Advancing the local copy is what lets the next check see version 2.
            oldVersion++;
        }
        // The newVersion > 2 test stops a target of 2 after the first step. The 1 -> 2 step has no
        // such test.
        if (oldVersion == 2 && newVersion > 2) {
            Logger2.getLogger().debug(this.tag, "Applying migration 2 -> 3");
            Intrinsics.checkNotNullExpressionValue(schema, "schema");
            migrateV2ToV3(schema);
            oldVersion++;
        }
        // For example, old 1 and new 4 runs both steps, leaves oldVersion at 3, and throws
        // "Migration missing from 3 to 4".
        if (oldVersion < newVersion) {
            throw new IllegalStateException("Migration missing from " + oldVersion + " to " + newVersion);
        }
    }

    private final void createFileCacheModel(RealmSchema schema) {
        RealmObjectSchema objectSchema = schema.create("FileCacheModel");
        Intrinsics.checkNotNull((Object) objectSchema);
        // Creates path as the required string primary key, plus required string fields cachePath
        // and version.
        objectSchema.addField("path", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY).addField("cachePath", String.class, FieldAttribute.REQUIRED).addField("version", String.class, FieldAttribute.REQUIRED);
    }

    private final void migrateV2ToV3(RealmSchema schema) {
    }
}
