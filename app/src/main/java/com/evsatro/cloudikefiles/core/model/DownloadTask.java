/*
 * Realm record for one download from a remote sourcePath to a local destPath, with total and
 * downloaded size, progress, completion flag, status text and error message. Most fields go
 * through overridable accessors named by letters. The named getters and setters wrap those
 * accessors, throwing when a required string was never set and rejecting null on set. isCancelled,
 * queuedAt and downloadedAt are read and written directly on their fields. Several getters are
 * aliases: getPath and getRemotePath both return sourcePath.
 */
package com.evsatro.cloudikefiles.core.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.u;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class DownloadTask extends RealmObject implements u {
    public static final Companion Companion = new Companion(null);
    public String sourcePath;
    public String destPath;
    public String remoteDir;
    /**
     * Kept as a String. getStatus returns the stored text as it was set, not a DownloadStatus
     * value.
     */
    public String status;
    private long totalSize;
    private long downloadedSize;
    private long updatedAt;
    private boolean completed;
    private float progress;
    /**
     * errorMessage has no named getter or setter; it is written through i(String) and read through
     * p(). totalSize and updatedAt likewise are read only through k() and m().
     */
    private String errorMessage;
    /**
     * These three fields have no accessor pair, so their getters and setters go straight to the
     * field.
     */
    private boolean isCancelled;
    private long queuedAt;
    private long downloadedAt;

    /**
     * The letter accessors are overloaded by argument type: b(float) sets progress, while
     * b(boolean) sets completed.
     */
    @Override
    public void b(float f) {
        this.progress = f;
    }

    @Override
    public void b(boolean z) {
        this.completed = z;
    }

    @Override
    public void d(long j) {
        this.totalSize = j;
    }

    @Override
    public void e(long j) {
        this.downloadedSize = j;
    }

    /**
     * e(String) sets sourcePath, but e(long) sets downloadedSize. The setters below choose between
     * them by argument type.
     */
    @Override
    public void e(String str) {
        this.sourcePath = str;
    }

    @Override
    public void f(long j) {
        this.updatedAt = j;
    }

    @Override
    public void f(String str) {
        this.destPath = str;
    }

    /**
     * g() reads sourcePath, while g(String) writes remoteDir. A getter and setter sharing a letter
     * refer to different fields here, and the same holds for h and i.
     */
    @Override
    public String g() {
        return this.sourcePath;
    }

    @Override
    public void g(String str) {
        this.remoteDir = str;
    }

    @Override
    public String h() {
        return this.destPath;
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
        this.errorMessage = str;
    }

    @Override
    public String j() {
        return this.status;
    }

    @Override
    public long k() {
        return this.totalSize;
    }

    @Override
    public long l() {
        return this.downloadedSize;
    }

    @Override
    public long m() {
        return this.updatedAt;
    }

    @Override
    public boolean n() {
        return this.completed;
    }

    @Override
    public float o() {
        return this.progress;
    }

    @Override
    public String p() {
        return this.errorMessage;
    }

    /**
     * Lists five states. The record itself holds status only as free text.
     */
    public enum DownloadStatus {
        PENDING,
        DOWNLOADING,
        DONE,
        FINALIZED,
        ERROR
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker gVar) {
            this();
        }
    }

    /**
     * A managed proxy receives its Realm context here. A task built with new stays unmanaged until
     * it is copied into a Realm.
     */
    public DownloadTask() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getSourcePath() {
        String value = g();
        // Throws UninitializedPropertyAccessException for a task whose sourcePath was never set.
        // getPath and getRemotePath inherit this check.
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sourcePath");
        }
        return value;
    }

    public final void setSourcePath(String sourcePath2) {
        Intrinsics.checkNotNullParameter(sourcePath2, "<set-?>");
        e(sourcePath2);
    }

    public final String getDestPath() {
        String value = h();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("destPath");
        }
        return value;
    }

    public final void setDestPath(String destPath2) {
        Intrinsics.checkNotNullParameter(destPath2, "<set-?>");
        f(destPath2);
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

    public final String getStatus() {
        String value = j();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
        }
        return value;
    }

    public final void setStatus(String status2) {
        Intrinsics.checkNotNullParameter(status2, "<set-?>");
        h(status2);
    }

    public final void setTotalSize(long totalSize2) {
        d(totalSize2);
    }

    public final void setDownloadedSize(long downloadedSize2) {
        e(downloadedSize2);
    }

    public final void setUpdatedAt(long updatedAt2) {
        f(updatedAt2);
    }

    public final void setCompleted(boolean completed2) {
        b(completed2);
    }

    public final boolean isCompleted() {
        return n();
    }

    public final void setProgress(float progress2) {
        b(progress2);
    }

    public final float getProgress() {
        return o();
    }

    public final boolean isCancelled() {
        return this.isCancelled;
    }

    public final void setCancelled(boolean cancelled) {
        this.isCancelled = cancelled;
    }

    public final long getQueuedAt() {
        return this.queuedAt;
    }

    public final void setQueuedAt(long queuedAt) {
        this.queuedAt = queuedAt;
    }

    public final void setDownloadedAt(long downloadedAt) {
        this.downloadedAt = downloadedAt;
    }

    /**
     * Alias of setTotalSize; both write totalSize through d(long).
     */
    public final void setSize(long size) {
        setTotalSize(size);
    }

    public final long getDownloadedSize() {
        return l();
    }

    /**
     * getLocalPath, getRemotePath, getParentPath and getPath are aliases over destPath,
     * sourcePath, remoteDir and sourcePath, and each keeps the uninitialized check of its target.
     */
    public final String getLocalPath() {
        return getDestPath();
    }

    public final String getRemotePath() {
        return getSourcePath();
    }

    public final String getParentPath() {
        return getRemoteDir();
    }

    public final String getPath() {
        return getSourcePath();
    }
}
