/*
 * A Realm-persisted upload schedule that stores its kind as the name of a ScheduleType constant,
 * alongside a uuid and a CoreEvent. getScheduleType turns the stored name back into a constant
 * with valueOf. Each constant then maps itself to the matching ScheduleEvent.ScheduleType through
 * getMode, so a stored name reaches the event type in two steps.
 */
package com.evsatro.cloudikelogbook.model;

import com.evsatro.cloudikelogbook.events.ScheduleEvent;

import io.realm.RealmObject;
import io.realm.d;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class UploadSchedule extends RealmObject implements d {
    public static final Companion Companion = new Companion(null);

    public String uuid;

    public enum ScheduleType {
        /**
         * Each constant overrides getMode with its own body, so a new constant needs its own
         * getMode and a matching ScheduleEvent value.
         */
        MANUAL(null) {
            @Override
            public ScheduleEvent.ScheduleType getMode() {
                return ScheduleEvent.ScheduleType.MANUAL;
            }
        },
        DAILY(null) {
            @Override
            public ScheduleEvent.ScheduleType getMode() {
                return ScheduleEvent.ScheduleType.DAILY;
            }
        },
        WEEKLY(null) {
            @Override
            public ScheduleEvent.ScheduleType getMode() {
                return ScheduleEvent.ScheduleType.WEEKLY;
            }
        },
        MONTHLY(null) {
            @Override
            public ScheduleEvent.ScheduleType getMode() {
                return ScheduleEvent.ScheduleType.MONTHLY;
            }
        };

        ScheduleType() {
        }

        /**
         * Every constant calls this constructor with null, and it only delegates to the
         * no-argument one.
         */
        ScheduleType(DefaultConstructorMarker marker) {
            this();
        }

        public abstract ScheduleEvent.ScheduleType getMode();

    }

    public CoreEvent coreEvent;
    public String typeName;

    public UploadSchedule() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final ScheduleType getScheduleType() {
        // typeName must hold an exact constant name. A stored "WEEKLY" makes valueOf return
        // WEEKLY, whose getMode gives ScheduleEvent.ScheduleType.WEEKLY. "weekly" or any other
        // unmatched name makes valueOf throw IllegalArgumentException. A null throws the
        // uninitialized-property exception before valueOf is reached.
        String typeName = d();
        if (typeName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scheduleType");
        }
        return ScheduleType.valueOf(typeName);
    }

    @Override
    public void a(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    @Override
    public void a(String str) {
        this.uuid = str;
    }

    @Override
    public String b() {
        return this.uuid;
    }

    @Override
    public void b(String str) {
        this.typeName = str;
    }

    @Override
    public CoreEvent c() {
        return this.coreEvent;
    }

    @Override
    public String d() {
        return this.typeName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
