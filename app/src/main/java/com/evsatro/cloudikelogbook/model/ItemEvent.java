/*
 * A Realm-persisted record that ties an item, under its own id and a shared CoreEvent, to an
 * album, an albums instance uuid and a message. Only item id and albums instance uuid have checked
 * getters. These read through e() and g() and throw Kotlin's uninitialized-property exception
 * instead of returning null. Each value is written through one single-letter setter and read
 * through a getter with a different letter, so the letters do not pair by field.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.ai;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ItemEvent extends RealmObject implements ai {
    public static final Companion Companion = new Companion(null);
    public String albumId;
    public String albumsInstanceUuid;

    public String id;
    public String itemId;
    public CoreEvent coreEvent;
    public String message;

    public ItemEvent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getItemId() {
        // The value checked here is the one b(String) stores; until that setter runs, this getter
        // throws.
        String e = e();
        if (e == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemId");
        }
        return e;
    }

    public final String getAlbumsInstanceUuid() {
        // g() returns the instance uuid written by d(String), so that setter must run before this
        // getter.
        String g = g();
        if (g == null) {
            Intrinsics.throwUninitializedPropertyAccessException("albumsInstanceUuid");
        }
        return g;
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
        this.itemId = str;
    }

    /**
     * Same-named accessors touch different fields: c() reads id while c(String) writes albumId.
     * Likewise d() reads coreEvent vs d(String) albumsInstanceUuid, and e() reads itemId vs e(String)
     * message.
     */
    @Override
    public String c() {
        return this.id;
    }

    @Override
    public void c(String str) {
        this.albumId = str;
    }

    @Override
    public CoreEvent d() {
        return this.coreEvent;
    }

    @Override
    public void d(String str) {
        this.albumsInstanceUuid = str;
    }

    @Override
    public String e() {
        return this.itemId;
    }

    @Override
    public void e(String str) {
        this.message = str;
    }

    @Override
    public String f() {
        // albumId, written by c(String), is read only here and has no checked getter.
        return this.albumId;
    }

    @Override
    public String g() {
        return this.albumsInstanceUuid;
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
