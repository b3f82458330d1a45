/*
 * A Realm-persisted link from a CoreEvent, under its own id, to an album identified by album id
 * and albums instance uuid, with an optional title. Album id and instance uuid are read through
 * f() and g() and throw Kotlin's uninitialized-property exception when unset. The title is
 * returned as it is and may be null.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.ae;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class AlbumReference extends RealmObject implements ae {
    public static final Companion Companion = new Companion(null);

    public String id;

    public CoreEvent coreEvent;

    private String title;

    public String albumId;
    public String albumsInstanceUuid;

    public AlbumReference() {
        // Realm proxy instances get their object context injected before use.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getAlbumId() {
        String f = f();
        if (f == null) {
            Intrinsics.throwUninitializedPropertyAccessException("albumId");
        }
        return f;
    }

    public final String getAlbumsInstanceUuid() {
        String g = g();
        if (g == null) {
            Intrinsics.throwUninitializedPropertyAccessException("albumsInstanceUuid");
        }
        return g;
    }

    public final String getTitle() {
        // Unlike the other getters this one has no null check, so a title that d(String) never
        // wrote comes back as null.
        return h();
    }

    @Override
    public void a(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    @Override
    public void a(String str) {
        this.id = str;
    }

    @Override
    public void b(String str) {
        // The setter letters differ from AlbumEvent: here b(String) writes albumId and c(String)
        // writes the instance uuid.
        this.albumId = str;
    }

    @Override
    public void c(String str) {
        this.albumsInstanceUuid = str;
    }

    @Override
    public String d() {
        return this.id;
    }

    @Override
    public void d(String str) {
        this.title = str;
    }

    @Override
    public CoreEvent e() {
        return this.coreEvent;
    }

    @Override
    public String f() {
        return this.albumId;
    }

    @Override
    public String g() {
        return this.albumsInstanceUuid;
    }

    @Override
    public String h() {
        return this.title;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
