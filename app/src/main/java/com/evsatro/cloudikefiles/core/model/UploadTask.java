/*
 * Holds one upload's record as a Realm model. The public getters and setters never touch the
 * String and numeric fields directly: each goes through the single-letter overrides, so a Realm
 * proxy that overrides those methods supplies and stores the values. Only isCancelled and queuedAt
 * are read and written as plain fields. String getters turn a null into an uninitialized-property
 * exception, and String setters reject null before writing.
 */
package com.evsatro.cloudikefiles.core.model;

import io.realm.RealmObject;
import io.realm.aa;
import io.realm.internal.RealmObjectProxy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Realm model for one upload. status is a String, and this class never refers to UploadStatus2.
 */
public class UploadTask extends RealmObject implements aa {
    /**
     * Stateless holder, built once through the marker constructor with a null argument.
     */
    public static final Companion Companion = new Companion(null);
    public String destPath;
    public String destDirectory;
    public String sourcePath;
    public String status;
    /**
     * Kept as a free String, and nothing in this class checks its value.
     */
    public String overwriteMode;
    private long size;
    private long uploadedBytes;
    /**
     * No unit or range is enforced, and it is written through f(long).
     */
    private long timestamp;
    private boolean resumable;
    private float progress;
    private String errorMessage;
    /**
     * Unlike the fields above, no letter accessor reads or writes this, and only the direct getter
     * and setter below touch it.
     */
    private boolean isCancelled;
    private long queuedAt;

    /**
     * Overloads are chosen by argument type. b(float) sets progress and b(boolean) sets resumable.
     * f(long) sets timestamp and f(String) sets destPath.
     */
    @Override
    public void b(float f2) {
        this.progress = f2;
    }

    @Override
    public void b(boolean z) {
        this.resumable = z;
    }

    @Override
    public void d(long j) {
        this.size = j;
    }

    @Override
    public void e(long j) {
        this.uploadedBytes = j;
    }

    @Override
    public void f(long j) {
        this.timestamp = j;
    }

    @Override
    public void f(String str) {
        this.destPath = str;
    }

    @Override
    public void g(String str) {
        this.destDirectory = str;
    }

    @Override
    public void h(String str) {
        this.sourcePath = str;
    }

    /**
     * A getter and setter with the same letter do not pair. i() reads destPath but i(String)
     * writes status. j() reads destDirectory but j(String) writes overwriteMode. k() reads
     * sourcePath but k(String) writes errorMessage.
     */
    @Override
    public String i() {
        return this.destPath;
    }

    @Override
    public void i(String str) {
        this.status = str;
    }

    @Override
    public String j() {
        return this.destDirectory;
    }

    @Override
    public void j(String str) {
        this.overwriteMode = str;
    }

    @Override
    public String k() {
        return this.sourcePath;
    }

    @Override
    public void k(String str) {
        this.errorMessage = str;
    }

    @Override
    public String l() {
        return this.status;
    }

    @Override
    public String m() {
        return this.overwriteMode;
    }

    @Override
    public long n() {
        return this.size;
    }

    @Override
    public long o() {
        return this.uploadedBytes;
    }

    @Override
    public long p() {
        return this.timestamp;
    }

    @Override
    public boolean q() {
        return this.resumable;
    }

    @Override
    public float r() {
        return this.progress;
    }

    @Override
    public String s() {
        return this.errorMessage;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker gVar) {
            this();
        }
    }

    /**
     * Only a RealmObjectProxy gets its Realm context injected here, and a plain new UploadTask()
     * skips this step.
     */
    public UploadTask() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * destPath, destDirectory, sourcePath, status and overwriteMode have null-checked getters.
     * errorMessage has no public accessor.
     */
    public final String getDestPath() {
        // Reads through i() so that a proxy's stored value is used. A task whose destPath was
        // never set throws here instead of returning null.
        String value = i();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("destPath");
        }
        return value;
    }

    public final void setDestPath(String destPath2) {
        // The null check runs first, so a null argument throws and leaves the old destPath in
        // place.
        Intrinsics.checkNotNullParameter(destPath2, "<set-?>");
        f(destPath2);
    }

    public final String getDestDirectory() {
        String value = j();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("destDirectory");
        }
        return value;
    }

    public final void setDestDirectory(String destDirectory2) {
        Intrinsics.checkNotNullParameter(destDirectory2, "<set-?>");
        g(destDirectory2);
    }

    public final String getSourcePath() {
        String value = k();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sourcePath");
        }
        return value;
    }

    public final void setSourcePath(String sourcePath2) {
        Intrinsics.checkNotNullParameter(sourcePath2, "<set-?>");
        h(sourcePath2);
    }

    public final String getStatus() {
        // Reads l(), not i(), because i() returns destPath and i(String) is the status setter.
        String value = l();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
        }
        return value;
    }

    public final void setStatus(String status2) {
        Intrinsics.checkNotNullParameter(status2, "<set-?>");
        i(status2);
    }

    public final String getOverwriteMode() {
        // Reads m(), because j() returns destDirectory while j(String) writes this field.
        String value = m();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("overwriteMode");
        }
        return value;
    }

    public final void setOverwriteMode(String overwriteMode2) {
        Intrinsics.checkNotNullParameter(overwriteMode2, "<set-?>");
        j(overwriteMode2);
    }

    public final void setSize(long size2) {
        d(size2);
    }

    public final long getSize() {
        // Long getters do no null check, and an unset size reads as 0.
        return n();
    }

    /**
     * uploadedBytes and timestamp have setters only and are read back through o() and p().
     */
    public final void setUploadedBytes(long uploadedBytes2) {
        e(uploadedBytes2);
    }

    public final void setTimestamp(long timestamp2) {
        // The long argument selects f(long) and writes timestamp. The f(String) overload would
        // write destPath instead.
        f(timestamp2);
    }

    /**
     * resumable is a plain flag, and nothing here derives it from status.
     */
    public final void setResumable(boolean resumable2) {
        // A boolean argument selects b(boolean), and the same name with a float sets progress.
        b(resumable2);
    }

    public final boolean isResumable() {
        return q();
    }

    /**
     * No range is enforced on progress, and nothing ties it to uploadedBytes or size.
     */
    public final void setProgress(float progress2) {
        b(progress2);
    }

    public final float getProgress() {
        return r();
    }

    /**
     * No member of this class converts between this enum and the String status field.
     */
    public enum Status {
        PENDING,
        UPLOADING,
        CONFIRMING,
        DONE,
        FINALIZED,
        ERROR
    }

    public final boolean isCancelled() {
        return this.isCancelled;
    }

    public final void setCancelled(boolean cancelled) {
        // Plain field write with no tie to status, so a cancelled task can keep any status string.
        this.isCancelled = cancelled;
    }

    public final long getQueuedAt() {
        return this.queuedAt;
    }

    public final void setQueuedAt(long queuedAt) {
        this.queuedAt = queuedAt;
    }

    public final long getUploadedBytes() {
        // Reads o(), while the write path goes through e(long).
        return o();
    }

    public final long getTimestamp() {
        return p();
    }

    /**
     * Alias of getDestPath, so it returns the destination rather than the local source and throws
     * when destPath is unset.
     */
    public final String getPath() {
        return getDestPath();
    }
}
