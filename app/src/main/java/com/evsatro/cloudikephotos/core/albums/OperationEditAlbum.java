/*
 * Holds the id, disposable and result stream of an album-edit operation behind getters. The
 * constructor rejects null arguments, and equals, hashCode and toString all cover the same three
 * fields, so equal objects also hash alike.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;

import io.reactivex.Single;

/**
 * Immutable value holder for an album-edit request. It has no photo list, only the id, the
 * disposable and the result stream.
 */
public final class OperationEditAlbum extends OperationBase {
    private final String id;
    private final io.reactivex.disposables.Disposable disposable;
    private final Single<AlbumItem> single;

    public String getId() {
        return this.id;
    }

    @Override
    public io.reactivex.disposables.Disposable getDisposable() {
        return this.disposable;
    }

    public final Single<AlbumItem> getSingle() {
        return this.single;
    }

    public OperationEditAlbum(String id, io.reactivex.disposables.Disposable disposable, Single<AlbumItem> single) {
        super(null);
        // Each argument is checked before any field is set, so a null throws and no half-built
        // object escapes.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(disposable, "disposable");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(single, "single");
        this.id = id;
        this.disposable = disposable;
        this.single = single;
    }

    /**
     * Equality is by value over id, disposable and single.
     */
    @Override
    public boolean equals(Object o) {
        // Identity comes first, so an instance always equals itself without comparing fields.
        if (this != o) {
            // instanceof is false for null and for other operation types, so those are never
            // equal.
            if (o instanceof OperationEditAlbum) {
                OperationEditAlbum operationEditAlbum = (OperationEditAlbum) o;
                // areEqual treats two nulls as equal and otherwise calls equals on the first
                // value.
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.getId(), (Object) operationEditAlbum.getId()) && kotlin.jvm.internal.Intrinsics.areEqual(this.getDisposable(), operationEditAlbum.getDisposable()) && kotlin.jvm.internal.Intrinsics.areEqual(this.single, operationEditAlbum.single)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * This gives the same value as the usual 31 chain. With id hash 1, disposable hash 2 and
     * single hash 3: idHash is 31, then (31 + 2) * 31 + 3 = 1026.
     */
    @Override
    public int hashCode() {
        String id = this.getId();
        // The constructor rejects nulls and the fields are final, so these zero branches never
        // fire for a built object.
        int idHash = (id != null ? id.hashCode() : 0) * 31;
        io.reactivex.disposables.Disposable disposable = this.getDisposable();
        int disposableHash = disposable != null ? disposable.hashCode() : 0;
        int singleHash = 0;
        Single<AlbumItem> single = this.single;
        if (single != null) {
            singleHash = single.hashCode();
        }
        // A field added to equals must also be added to this chain, or equal objects could hash
        // differently.
        return (idHash + disposableHash) * 31 + singleHash;
    }

    @Override
    public String toString() {
        // Each field appears through its own toString.
        return "OperationEditAlbum(id=" + this.getId() + ", disposable=" + this.getDisposable() + ", single=" + this.single + ")";
    }
}
