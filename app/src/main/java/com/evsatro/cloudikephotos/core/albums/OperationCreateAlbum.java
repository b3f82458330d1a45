/*
 * Holds one album-creation operation as an immutable value: an id, the Disposable of its running
 * subscription, the photos it was given, and the Single that yields the resulting AlbumItem. The
 * constructor rejects null for all four arguments, so every field is non-null once an instance
 * exists. Equality, hashing and the string form are built from all four fields.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import io.reactivex.Single;

import java.util.List;

public final class OperationCreateAlbum extends OperationBase {
    private final String id;
    private final io.reactivex.disposables.Disposable disposable;
    /**
     * Has no getter, so it is read only by equals, hashCode and toString.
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
     * Callers subscribe or chain on this to get the created album.
     */
    public final Single<AlbumItem> getSingle() {
        return this.single;
    }

    public OperationCreateAlbum(String id, io.reactivex.disposables.Disposable disposable, List<PhotoItem> photoList, Single<AlbumItem> single) {
        super(null);
        // Each check throws before any field is assigned, so a partly built instance cannot
        // escape.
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
            if (o instanceof OperationCreateAlbum) {
                OperationCreateAlbum operationCreateAlbum = (OperationCreateAlbum) o;
                // areEqual is a null-safe equals, so two operations match only when id,
                // disposable, photoList and single each compare equal by their own equals.
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.getId(), (Object) operationCreateAlbum.getId()) && kotlin.jvm.internal.Intrinsics.areEqual(this.getDisposable(), operationCreateAlbum.getDisposable()) && kotlin.jvm.internal.Intrinsics.areEqual(this.photoList, operationCreateAlbum.photoList) && kotlin.jvm.internal.Intrinsics.areEqual(this.single, operationCreateAlbum.single)) {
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
        // The null branches cannot be taken because the constructor rejected nulls; e.g. id "a"
        // (hash 97) starts the result at 97 * 31 = 3007, then each later field's hash is added and
        // the sum multiplied by 31, except the last.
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
        // Prints every field, including the photo list, so log output grows with the number of
        // photos.
        return "OperationCreateAlbum(id=" + this.getId() + ", disposable=" + this.getDisposable() + ", photoList=" + this.photoList + ", single=" + this.single + ")";
    }
}
