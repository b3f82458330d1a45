/*
 * The shared event header that the other model records point at: a Realm-persisted row holding an
 * id, a type string, a creation time and a new flag. Public Kotlin-style properties map onto the
 * accessor methods. Uuid maps onto id through c and d, label onto type through d(String) and F_,
 * timestamp onto createdAt through b(long) and f, and synced onto isNew through b(boolean).
 * EventType lists the known type strings, each exposed through getValue.
 */
package com.evsatro.cloudikelogbook.model;

import io.realm.RealmObject;
import io.realm.f;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class CoreEvent extends RealmObject implements f {
    public static final Companion Companion = new Companion(null);
    public String id;
    private String type;
    private long createdAt;
    private boolean isNew;

    /**
     * Each constant carries a fixed type string returned by getValue; nothing here converts a
     * stored label back to a constant.
     */
    public enum EventType {
        UNKNOWN("_unknown_"),
        LOCAL_PHOTO_UPLOADED_PERSONAL("localMedia.uploaded.photo.personal"),
        LOCAL_PHOTO_UPLOADED_FAMILY("localMedia.uploaded.photo.family"),
        LOCAL_VIDEO_UPLOADED_PERSONAL("localMedia.uploaded.video.personal"),
        LOCAL_VIDEO_UPLOADED_FAMILY("localMedia.uploaded.video.family"),
        LOCAL_ALBUM_CREATED("localAlbum.created"),
        LOCAL_FAMILY_CREATED("localFamily.created"),
        CONTACTS_BACKUP_COMPLETED("contactsBackup.completed"),
        LOCAL_STORAGE_CLEANED("storage.cleaned"),
        STORAGE_SPACE_LOW("storageSpace.low"),
        SUBSCRIPTION_EXPIRING("subscription.expiring"),
        FAMILY_ALBUM_DELETED("familyAlbum.deleted"),
        FAMILY_MEMBER_LEFT("localFamily.membersleft"),
        FAMILY_MEMBER_JOINED("localFamily.membersjoined"),
        FAMILY_PHOTOS_UPLOADED("family.photos"),
        ENABLE_AUTOUPLOAD("enable_backupphotos"),
        ENABLE_CONTACTS("enable_backupcontacts");

        private final String value;

        private EventType(String str) {
            this.value = str;
        }

        public final String getValue() {
            return this.value;
        }
    }

    public CoreEvent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Gives type a non-null starting value through d(String), so getLabel returns a string
        // even before setLabel is called.
        d("");
    }

    public final String getUuid() {
        String id = d();
        if (id == null) {
            Intrinsics.throwUninitializedPropertyAccessException("id");
        }
        return id;
    }

    public final void setUuid(String str) {
        // Rejects null with Kotlin's parameter-null exception before c(String) stores it, so
        // getUuid cannot fail once this has run.
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        c(str);
    }

    public final String getLabel() {
        return F_();
    }

    public final void setLabel(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        d(str);
    }

    public final void setTimestamp(long j) {
        b(j);
    }

    public final long getTimestamp() {
        return f();
    }

    public final void setSynced(boolean z) {
        // Overload resolution picks b(boolean) here, so synced is stored in isNew and read back
        // only through g().
        b(z);
    }

    @Override
    public String F_() {
        return this.type;
    }

    @Override
    public void b(long j) {
        // The two b overloads write different fields by argument type: b(5L) sets createdAt while
        // b(true) sets isNew.
        this.createdAt = j;
    }

    @Override
    public void b(boolean z) {
        this.isNew = z;
    }

    @Override
    public void c(String str) {
        this.id = str;
    }

    @Override
    public String d() {
        return this.id;
    }

    @Override
    public void d(String str) {
        this.type = str;
    }

    @Override
    public long f() {
        return this.createdAt;
    }

    @Override
    public boolean g() {
        return this.isNew;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
