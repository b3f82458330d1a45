/*
 * Holds an id, a family id and a CoreEvent link as a Realm model object. getFamilyId is the one
 * checked getter and reads through d(). The a and b overloads write the fields, and nothing in
 * this class checks for null on the write side.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.ag;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Event tied to a CoreEvent and a family id.
 */
public class FamilyEvent extends RealmObject implements ag {
    public static final Companion Companion = new Companion(null);
    public String familyId;

    public String id;
    public CoreEvent coreEvent;

    public FamilyEvent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Throws the uninitialized-property exception when familyId is null.
     */
    public final String getFamilyId() {
        String d = d();
        if (d == null) {
            Intrinsics.throwUninitializedPropertyAccessException("familyId");
        }
        return d;
    }

    /**
     * a(CoreEvent) and a(String) share a name but set coreEvent and id. A bare null argument
     * matches both and won't compile without a cast.
     */
    @Override
    public void a(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    @Override
    public void a(String str) {
        this.id = str;
    }

    /**
     * b() reads id but b(String) writes familyId; familyId is read back through d().
     */
    @Override
    public String b() {
        return this.id;
    }

    @Override
    public void b(String str) {
        this.familyId = str;
    }

    /**
     * Returns coreEvent unchecked, so it can give null where getFamilyId would throw.
     */
    @Override
    public CoreEvent c() {
        return this.coreEvent;
    }

    @Override
    public String d() {
        return this.familyId;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
