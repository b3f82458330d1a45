/*
 * Realm record pairing a local path with a remote path and remote folder, plus size, last
 * modification time, sync time, remote id, status text, queue time and version. Most fields go
 * through overridable letter accessors, wrapped by named getters and setters that throw on
 * never-set required strings and reject null. queuedAt and version are read and written directly.
 * isSyncable reports whether the Realm object is still valid.
 */
package com.evsatro.cloudikefiles.core.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.y;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SyncItem extends RealmObject implements y {
    public static final Companion Companion = new Companion(null);
    public String localPath;
    public String remotePath;
    public String remoteDir;
    /**
     * Kept as a String. SyncStatus lists thirteen states, from AVAILABLE to FATAL_SYNC_ERROR, but
     * getStatus returns the stored text without mapping it.
     */
    public String status;
    private long size;
    private long lastModified;
    private long syncedAt;
    private String remoteId;
    private long queuedAt;
    private long version;

    /**
     * c(long) sets size, d(long) sets lastModified and e(long) sets syncedAt, while e(String) sets
     * localPath. Overloads sharing a letter write different fields.
     */
    @Override
    public void c(long j) {
        this.size = j;
    }

    @Override
    public void d(long j) {
        this.lastModified = j;
    }

    @Override
    public void e(long j) {
        this.syncedAt = j;
    }

    @Override
    public void e(String str) {
        this.localPath = str;
    }

    @Override
    public void f(String str) {
        this.remotePath = str;
    }

    /**
     * g() reads localPath but g(String) writes remoteDir, and h() reads remotePath while h(String)
     * writes status. Letters also differ from DownloadTask: status is j() there and m() here.
     */
    @Override
    public String g() {
        return this.localPath;
    }

    @Override
    public void g(String str) {
        this.remoteDir = str;
    }

    @Override
    public String h() {
        return this.remotePath;
    }

    @Override
    public void h(String str) {
        this.status = str;
    }

    @Override
    public String i() {
        return this.remoteDir;
    }

    @Override
    public void i(String str) {
        this.remoteId = str;
    }

    @Override
    public long j() {
        return this.size;
    }

    @Override
    public long k() {
        return this.lastModified;
    }

    @Override
    public long l() {
        return this.syncedAt;
    }

    @Override
    public String m() {
        return this.status;
    }

    /**
     * remoteId and syncedAt have no named getter or setter. They are reached only through n(),
     * i(String), l() and e(long).
     */
    @Override
    public String n() {
        return this.remoteId;
    }

    public enum SyncStatus {
        AVAILABLE,
        PENDING,
        INSPECTING,
        UPLOAD_REQUIRED,
        UPLOADING,
        DOWNLOAD_REQUIRED,
        DOWNLOADING,
        DELETE_REQUIRED,
        DELETING,
        CONFLICT_DETECTED,
        RESOLVING_CONFLICT,
        SYNC_ERROR,
        FATAL_SYNC_ERROR
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker gVar) {
            this();
        }
    }

    /**
     * A managed proxy receives its Realm context here, and an item built with new stays unmanaged.
     */
    public SyncItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getLocalPath() {
        String value = g();
        // Throws when localPath was never set. getRemotePath, getRemoteDir and getStatus do the
        // same for their fields.
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("localPath");
        }
        return value;
    }

    public final void setLocalPath(String localPath2) {
        Intrinsics.checkNotNullParameter(localPath2, "<set-?>");
        e(localPath2);
    }

    public final void setSize(long size2) {
        c(size2);
    }

    public final String getRemotePath() {
        String value = h();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remotePath");
        }
        return value;
    }

    public final void setRemotePath(String remotePath2) {
        Intrinsics.checkNotNullParameter(remotePath2, "<set-?>");
        f(remotePath2);
    }

    public final void setLastModified(long lastModified2) {
        d(lastModified2);
    }

    public final String getRemoteDir() {
        String value = i();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteDir");
        }
        return value;
    }

    public final void setRemoteDir(String remoteDir2) {
        Intrinsics.checkNotNullParameter(remoteDir2, "<set-?>");
        g(remoteDir2);
    }

    public final long getSize() {
        return j();
    }

    public final void setStatus(String status2) {
        Intrinsics.checkNotNullParameter(status2, "<set-?>");
        h(status2);
    }

    public final long getLastModified() {
        return k();
    }

    public final String getStatus() {
        String value = m();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
        }
        return value;
    }

    public final long getQueuedAt() {
        return this.queuedAt;
    }

    public final void setQueuedAt(long queuedAt) {
        this.queuedAt = queuedAt;
    }

    /**
     * version is a plain long starting at 0 and does not go through an accessor, unlike size and
     * lastModified.
     */
    public final long getVersion() {
        return this.version;
    }

    public final void setVersion(long version) {
        this.version = version;
    }

    /** False once the row has left the store, as when the item was removed from offline meanwhile. */
    public final boolean isSyncable() {
        // isValid also returns true for an unmanaged instance built with new, and false once the
        // Realm the object belongs to is closed.
        return isValid();
    }

    /**
     * getRemoteFolder and getPath are aliases of getRemoteDir and getRemotePath and keep their
     * uninitialized checks.
     */
    public final String getRemoteFolder() {
        return getRemoteDir();
    }

    public final String getPath() {
        return getRemotePath();
    }
}
