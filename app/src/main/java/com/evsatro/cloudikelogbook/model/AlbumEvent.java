/*
 * A Realm-persisted record that ties an event id and a shared CoreEvent to an album, its albums
 * instance uuid and a message. The public getters read through the overridable accessors f(), g()
 * and h() rather than the fields. Each one throws Kotlin's uninitialized-property exception
 * instead of returning null, so b, c and d(String) must store those values before they are read.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.l;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class AlbumEvent extends RealmObject implements l {
    public static final Companion Companion = new Companion(null);
    public String albumId;
    public String albumsInstanceUuid;
    public CoreEvent coreEvent;
    public String eventId;
    public String message;

    public AlbumEvent() {
        // When Realm creates this object as a proxy subclass, the object context is injected here,
        // before any accessor runs.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getAlbumsInstanceUuid() {
        // Goes through f() so that a proxy override can supply the stored value; a null result
        // means b(String) has not stored a uuid.
        String f = f();
        if (f == null) {
            Intrinsics.throwUninitializedPropertyAccessException("albumsInstanceUuid");
        }
        return f;
    }

    public final String getAlbumId() {
        String g = g();
        if (g == null) {
            Intrinsics.throwUninitializedPropertyAccessException("albumId");
        }
        return g;
    }

    public final String getMessage() {
        String h = h();
        if (h == null) {
            Intrinsics.throwUninitializedPropertyAccessException("message");
        }
        return h;
    }

    @Override
    public CoreEvent G_() {
        return this.coreEvent;
    }

    @Override
    public void a(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    /**
     * Writes eventId, which only d() reads back; no checked getter exists for it.
     */
    @Override
    public void a(String str) {
        this.eventId = str;
    }

    @Override
    public void b(String str) {
        this.albumsInstanceUuid = str;
    }

    @Override
    public void c(String str) {
        this.albumId = str;
    }

    @Override
    public String d() {
        return this.eventId;
    }

    @Override
    public void d(String str) {
        this.message = str;
    }

    @Override
    public String f() {
        return this.albumsInstanceUuid;
    }

    @Override
    public String g() {
        return this.albumId;
    }

    @Override
    public String h() {
        return this.message;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
