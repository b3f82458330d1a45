/*
 * Holds one photo-removal operation as an immutable value: an id, the Disposable of its
 * subscription, the photos being removed, and the Single that yields the album afterwards. Its
 * fields and behaviour mirror the album-creation operation, differing only in class name and
 * string form. Constructor checks keep all four fields non-null, and equals, hashCode and toString
 * cover every field.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import io.reactivex.Single;

import java.util.List;

public final class OperationRemovePhotos extends OperationBase {
    private final String id;
    private final io.reactivex.disposables.Disposable disposable;
    /**
     * Photos requested for removal; exposed only through equals, hashCode and toString.
     */
    private final List<PhotoItem> photoList;
    private final Single<AlbumItem> single;

    public String getId() {
        return this.id;
    }

    @Override
    public io.reactivex.disposables.Disposable getDisposable() {
        return this.disposable;
    }

    /**
     * Emits the album as it stands after the removal finishes.
     */
    public final Single<AlbumItem> getSingle() {
        return this.single;
    }

    public OperationRemovePhotos(String id, io.reactivex.disposables.Disposable disposable, List<PhotoItem> photoList, Single<AlbumItem> single) {
        super(null);
        // Throws on the first null argument, before any assignment.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(disposable, "disposable");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(photoList, "photoList");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(single, "single");
        this.id = id;
        this.disposable = disposable;
        this.photoList = photoList;
        this.single = single;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof OperationRemovePhotos) {
                OperationRemovePhotos operationRemovePhotos = (OperationRemovePhotos) o;
                // Equal only to another OperationRemovePhotos with equal id, disposable, photoList
                // and single; areEqual treats two nulls as equal, though the constructor never
                // lets them in.
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.getId(), (Object) operationRemovePhotos.getId()) && kotlin.jvm.internal.Intrinsics.areEqual(this.getDisposable(), operationRemovePhotos.getDisposable()) && kotlin.jvm.internal.Intrinsics.areEqual(this.photoList, operationRemovePhotos.photoList) && kotlin.jvm.internal.Intrinsics.areEqual(this.single, operationRemovePhotos.single)) {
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
        // Result is ((id * 31 + disposable) * 31 + photoList) * 31 + single, in int arithmetic
        // that wraps on overflow; e.g. id "a" gives 97 * 31 = 3007 before the next field is added.
        int result = (id != null ? id.hashCode() : 0) * 31;
        io.reactivex.disposables.Disposable disposable = this.getDisposable();
        result = (result + (disposable != null ? disposable.hashCode() : 0)) * 31;
        List<PhotoItem> photoList = this.photoList;
        result = (result + (photoList != null ? photoList.hashCode() : 0)) * 31;
        Single<AlbumItem> single = this.single;
        return result + (single != null ? single.hashCode() : 0);
    }

    @Override
    public String toString() {
        // All fields appear, so a long photo list makes a long string.
        return "OperationRemovePhotos(id=" + this.getId() + ", disposable=" + this.getDisposable() + ", photoList=" + this.photoList + ", single=" + this.single + ")";
    }
}
