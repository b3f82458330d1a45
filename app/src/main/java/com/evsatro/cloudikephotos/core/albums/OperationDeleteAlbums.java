/*
 * Holds one album-deletion operation as an immutable value: an id, the Disposable of its
 * subscription, the ids of the albums to delete, and the Completable that signals when deletion
 * finishes. All four constructor arguments are checked for null, and equals, hashCode and toString
 * use every field. The id list has no getter and is visible only through those three methods.
 */
package com.evsatro.cloudikephotos.core.albums;

import java.util.List;

public final class OperationDeleteAlbums extends OperationBase {
    private final String id;
    private final io.reactivex.disposables.Disposable disposable;
    /**
     * Album ids, not photo items; read only by equals, hashCode and toString.
     */
    private final List<String> albumIdList;
    private final io.reactivex.Completable completable;

    public String getId() {
        return this.id;
    }

    @Override
    public io.reactivex.disposables.Disposable getDisposable() {
        return this.disposable;
    }

    /**
     * Completes with no value, so callers learn only success or failure of the deletion.
     */
    public final io.reactivex.Completable getCompletable() {
        return this.completable;
    }

    public OperationDeleteAlbums(String id, io.reactivex.disposables.Disposable disposable, List<String> albumIdList, io.reactivex.Completable completable) {
        super(null);
        // A null argument throws here, so none of the four fields can ever hold null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(disposable, "disposable");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(albumIdList, "albumIdList");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(completable, "completable");
        this.id = id;
        this.disposable = disposable;
        this.albumIdList = albumIdList;
        this.completable = completable;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof OperationDeleteAlbums) {
                OperationDeleteAlbums operationDeleteAlbums = (OperationDeleteAlbums) o;
                // Matches only another OperationDeleteAlbums whose four fields are all equal under
                // null-safe equals; the same object returns true at once below.
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.getId(), (Object) operationDeleteAlbums.getId()) && kotlin.jvm.internal.Intrinsics.areEqual(this.getDisposable(), operationDeleteAlbums.getDisposable()) && kotlin.jvm.internal.Intrinsics.areEqual(this.albumIdList, operationDeleteAlbums.albumIdList) && kotlin.jvm.internal.Intrinsics.areEqual(this.completable, operationDeleteAlbums.completable)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String id = this.getId();
        // Combines hashes as ((id * 31 + disposable) * 31 + albumIdList) * 31 + completable; with
        // id "a" (97) the first step gives 3007, and the null fallbacks are unreachable given the
        // constructor checks.
        int result = (id != null ? id.hashCode() : 0) * 31;
        io.reactivex.disposables.Disposable disposable = this.getDisposable();
        result = (result + (disposable != null ? disposable.hashCode() : 0)) * 31;
        List<String> albumIdList = this.albumIdList;
        result = (result + (albumIdList != null ? albumIdList.hashCode() : 0)) * 31;
        io.reactivex.Completable completable = this.completable;
        return result + (completable != null ? completable.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The album id list is printed in full.
        return "OperationDeleteAlbums(id=" + this.getId() + ", disposable=" + this.getDisposable() + ", albumIdList=" + this.albumIdList + ", completable=" + this.completable + ")";
    }
}
