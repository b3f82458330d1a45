/*
 * A Realm-persisted record holding a CoreEvent, its own id, an ids string, a message and a title.
 * Ids and message have checked getters that throw Kotlin's uninitialized-property exception when
 * unset. Id, coreEvent and title have no checked getter here.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.p;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class IdsEvent extends RealmObject implements p {
    public static final Companion Companion = new Companion(null);
    public String ids;

    public String id;
    public CoreEvent coreEvent;
    public String message;

    public String title;

    /**
     * Realm proxy instances get their object context injected before any accessor runs.
     */
    public IdsEvent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getIds() {
        // Reads through J_() so that a proxy override can supply the stored value; null means
        // b(String) has not stored ids.
        String J_ = J_();
        if (J_ == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ids");
        }
        return J_;
    }

    public final String getMessage() {
        String f = f();
        if (f == null) {
            Intrinsics.throwUninitializedPropertyAccessException("message");
        }
        return f;
    }

    @Override
    public String J_() {
        return this.ids;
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
        this.ids = str;
    }

    /**
     * Getter and setter names pair unevenly: c() reads id while c(String) writes message, and d()
     * returns coreEvent while d(String) writes title.
     */
    @Override
    public String c() {
        return this.id;
    }

    @Override
    public void c(String str) {
        this.message = str;
    }

    @Override
    public CoreEvent d() {
        return this.coreEvent;
    }

    @Override
    public void d(String str) {
        this.title = str;
    }

    @Override
    public String f() {
        return this.message;
    }

    @Override
    public String g() {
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
