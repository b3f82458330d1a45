/*
 * A Realm-persisted counter keyed by id that holds a CoreEvent together with an int count and a
 * long timestamp. Setters funnel into four overloads of b, chosen by argument type, and getters
 * read back through d, e, f and g. getCoreEvent refuses a null event, and setEventId and
 * setCoreEvent reject null arguments.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.ak;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class EventCounter extends RealmObject implements ak {
    public static final Companion Companion = new Companion(null);
    private int count;

    public String id;
    public CoreEvent coreEvent;
    private long timestamp;

    public EventCounter() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final void setEventId(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        // Rejects null with Kotlin's parameter-null exception, then stores the value into id
        // through b(String).
        b(str);
    }

    /**
     * Throws the uninitialized-property exception if coreEvent is null.
     */
    public final CoreEvent getCoreEvent() {
        CoreEvent e = e();
        if (e == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coreEvent");
        }
        return e;
    }

    public final void setCoreEvent(CoreEvent coreEvent) {
        Intrinsics.checkParameterIsNotNull(coreEvent, "<set-?>");
        b(coreEvent);
    }

    public final void setCount(int i) {
        // The overload follows the static type: b(i) with an int writes count, while the long in
        // setTimestamp reaches b(long). Casting i to long here would route it to timestamp
        // instead.
        b(i);
    }

    public final int getCount() {
        return f();
    }

    public final void setTimestamp(long j) {
        b(j);
    }

    public final long getTimestamp() {
        // Reads through g(), which returns timestamp, not through the f() used for count.
        return g();
    }

    @Override
    public void b(int i) {
        this.count = i;
    }

    @Override
    public void b(long j) {
        this.timestamp = j;
    }

    @Override
    public void b(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    @Override
    public void b(String str) {
        this.id = str;
    }

    @Override
    public String d() {
        return this.id;
    }

    @Override
    public CoreEvent e() {
        return this.coreEvent;
    }

    @Override
    public int f() {
        return this.count;
    }

    @Override
    public long g() {
        return this.timestamp;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
