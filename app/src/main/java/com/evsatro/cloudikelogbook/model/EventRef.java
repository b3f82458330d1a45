/*
 * Stores an event id and a link to a CoreEvent as a Realm model object. The public setters reject
 * null, then write through the one-letter accessors: b(String) for the id and b(CoreEvent) for the
 * link. getCoreEvent reads back through c(). Because these public methods go through overridable
 * accessors, a proxy subclass's overrides are used in place of the plain fields.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.j;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Links an event id to its CoreEvent.
 */
public class EventRef extends RealmObject implements j {
    public static final Companion Companion = new Companion(null);

    public String id;
    public CoreEvent coreEvent;

    public EventRef() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Null raises the parameter-check exception before anything is written, so the id keeps its
     * old value.
     */
    public final void setEventId(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        b(str);
    }

    /**
     * Throws the uninitialized-property exception if coreEvent is null.
     */
    public final CoreEvent getCoreEvent() {
        CoreEvent c = c();
        if (c == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coreEvent");
        }
        return c;
    }

    public final void setCoreEvent(CoreEvent coreEvent) {
        Intrinsics.checkParameterIsNotNull(coreEvent, "<set-?>");
        b(coreEvent);
    }

    /**
     * Returns the stored id as is, possibly null, with none of the uninitialized check that
     * getCoreEvent applies.
     */
    @Override
    public String b() {
        return this.id;
    }

    /**
     * A bare null passed to b matches both this and b(String) and won't compile; cast the
     * argument.
     */
    @Override
    public void b(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    @Override
    public void b(String str) {
        this.id = str;
    }

    @Override
    public CoreEvent c() {
        return this.coreEvent;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
