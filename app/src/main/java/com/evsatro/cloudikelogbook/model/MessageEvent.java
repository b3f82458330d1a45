/*
 * Holds an id, a CoreEvent link, a title and a message as a Realm model object. Four public
 * setters check for null, then forward to accessors whose letters don't follow the fields:
 * setEventId calls d(String), setCoreEvent b(CoreEvent), setTitle e(String) and setMessage
 * f(String). On the read side, id comes from b(), the link from c(), the title from d() and the
 * message from I_() through getMessage.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.n;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Titled message event tied to a CoreEvent.
 */
public class MessageEvent extends RealmObject implements n {
    public static final Companion Companion = new Companion(null);

    public String id;
    public CoreEvent coreEvent;

    public String title;
    public String message;

    public MessageEvent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The public setters reject null; the one-letter accessors they call accept it.
     */
    public final void setEventId(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        d(str);
    }

    public final void setCoreEvent(CoreEvent coreEvent) {
        Intrinsics.checkParameterIsNotNull(coreEvent, "<set-?>");
        b(coreEvent);
    }

    public final void setTitle(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        e(str);
    }

    /**
     * Throws the uninitialized-property exception when message is null.
     */
    public final String getMessage() {
        String I_ = I_();
        if (I_ == null) {
            Intrinsics.throwUninitializedPropertyAccessException("message");
        }
        return I_;
    }

    /**
     * f(String) writes message and I_() reads it, so setMessage("hi") followed by getMessage()
     * returns "hi".
     */
    public final void setMessage(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        f(str);
    }

    @Override
    public String I_() {
        return this.message;
    }

    @Override
    public String b() {
        return this.id;
    }

    @Override
    public void b(CoreEvent coreEvent) {
        this.coreEvent = coreEvent;
    }

    /**
     * Returns the link without the null check that getMessage applies to message.
     */
    @Override
    public CoreEvent c() {
        return this.coreEvent;
    }

    /**
     * d() reads title while d(String) writes id; title itself is written by e(String).
     */
    @Override
    public String d() {
        return this.title;
    }

    @Override
    public void d(String str) {
        this.id = str;
    }

    @Override
    public void e(String str) {
        this.title = str;
    }

    @Override
    public void f(String str) {
        this.message = str;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
