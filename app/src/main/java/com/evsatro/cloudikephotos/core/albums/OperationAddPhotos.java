/*
 * Holds one add-photos operation on an album: an id, the Disposable for its running work, the
 * photos involved and a Single that yields the resulting AlbumItem. equals, hashCode and toString
 * cover all four fields, so two operations are equal only if they share the same disposable and
 * single as well as equal id and photos.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class OperationAddPhotos extends OperationBase {

    private final String id;
    private final Disposable disposable;
    private final List<PhotoItem> photoList;
    private final Single<AlbumItem> single;

    public String getId() {
        return id;
    }

    @Override
    public Disposable getDisposable() {
        return disposable;
    }

    public final Single<AlbumItem> getSingle() {
        return single;
    }

    public OperationAddPhotos(String id, Disposable disposable, List<PhotoItem> photoList, Single<AlbumItem> single) {
        // Uses OperationBase's marker constructor, because its no-argument constructor is private;
        // the marker itself is passed as null.
        super(null);
        this.id = id;
        this.disposable = disposable;
        this.photoList = photoList;
        this.single = single;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof OperationAddPhotos) {
                OperationAddPhotos o = (OperationAddPhotos) other;
                if (Intrinsics.areEqual(this.getId(), o.getId()) &&
                        Intrinsics.areEqual(this.getDisposable(), o.getDisposable()) &&
                        Intrinsics.areEqual(this.photoList, o.photoList) &&
                        Intrinsics.areEqual(this.single, o.single)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        return "OperationAddPhotos(id=" + this.getId() + ", disposable=" + this.getDisposable() + ", photoList=" + this.photoList + ", single=" + this.single + ")";
    }

    @Override
    public int hashCode() {
        String idValue = this.getId();
        // Combines the fields with multiplier 31 in the same order as equals, and a null field
        // adds 0. With all four fields null the result is 0.
        int result = (idValue != null ? idValue.hashCode() : 0) * 31;
        Disposable disposableValue = this.getDisposable();
        result = (result + (disposableValue != null ? disposableValue.hashCode() : 0)) * 31;
        List<PhotoItem> photos = this.photoList;
        result = (result + (photos != null ? photos.hashCode() : 0)) * 31;
        Single<AlbumItem> singleValue = this.single;
        return result + (singleValue != null ? singleValue.hashCode() : 0);
    }
}
