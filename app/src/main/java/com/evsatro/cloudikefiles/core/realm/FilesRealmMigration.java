package com.evsatro.cloudikefiles.core.realm;

import com.evsatro.logging.Logger2;

import io.realm.az;
import io.realm.bd;
import io.realm.bg;
import io.realm.g;
import io.realm.q;

import kotlin.jvm.internal.Intrinsics;

public final class FilesRealmMigration implements az {
    private final String tag = FilesRealmMigration.class.getSimpleName();

    @Override
    public void a(g realm, long oldVersion, long newVersion) {
        Intrinsics.checkNotNullParameter(realm, "realm");
        bg schema = realm.m();
        // These are separate ifs, not else-ifs, so a version 1 database runs 1->2 and then 2->3 in
        // order.
        if (oldVersion == 1) {
            Logger2.getLogger().debug(this.tag, "Applying migration 1 -> 2");
            Intrinsics.checkNotNullExpressionValue(schema, "schema");
            createFileCacheModel(schema);
            oldVersion++;
        }
        if (oldVersion == 2) {
            Logger2.getLogger().debug(this.tag, "Applying migration 2 -> 3");
            Intrinsics.checkNotNullExpressionValue(schema, "schema");
            migrateV2ToV3(schema);
            oldVersion++;
        }
        // Any version without a step fails here. For example, old 1 and new 4 ends at 3 and throws
        // "from 3 to 4".
        if (oldVersion < newVersion) {
            throw new IllegalStateException("Migration missing from " + oldVersion + " to " + newVersion);
        }
    }

    private final void createFileCacheModel(bg schema) {
        bd objectSchema = schema.b("FileCacheModel");
        Intrinsics.checkNotNull((Object) objectSchema);
        // path is the primary key, and all three fields are required strings.
        objectSchema.a("path", String.class, q.REQUIRED, q.PRIMARY_KEY).a("cachePath", String.class, q.REQUIRED).a("version", String.class, q.REQUIRED);
    }

    private final void migrateV2ToV3(bg schema) {
    }
}
