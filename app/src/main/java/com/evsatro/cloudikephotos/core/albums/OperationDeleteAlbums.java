package com.evsatro.cloudikephotos.core.albums;

import java.util.List;

/**
 * Immutable value holder for an album-deletion request: its id, the disposable, the ids of the
 * albums to delete and the completion stream.
 */
public final class OperationDeleteAlbums extends OperationBase {
    private final String id;
    private final io.reactivex.b.c_2 disposable;
    private final List<String> albumIdList;
    private final io.reactivex.b_2 completable;

    public String getId() {
        return this.id;
    }

    @Override
    public io.reactivex.b.c_2 getDisposable() {
        return this.disposable;
    }

    public final io.reactivex.b_2 getCompletable() {
        return this.completable;
    }

    public OperationDeleteAlbums(String id, io.reactivex.b.c_2 disposable, List<String> albumIdList, io.reactivex.b_2 completable) {
        super(null);
        kotlin.e.b.k.d(id, "id");
        kotlin.e.b.k.d(disposable, "disposable");
        kotlin.e.b.k.d(albumIdList, "albumIdList");
        kotlin.e.b.k.d(completable, "completable");
        this.id = id;
        this.disposable = disposable;
        this.albumIdList = albumIdList;
        this.completable = completable;
    }

    /**
     * Equality is by value over all four fields. The same id with a different album id list gives
     * unequal operations.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof OperationDeleteAlbums) {
                OperationDeleteAlbums operationDeleteAlbums = (OperationDeleteAlbums) o;
                if (kotlin.e.b.k.a((Object) this.getId(), (Object) operationDeleteAlbums.getId()) && kotlin.e.b.k.a(this.getDisposable(), operationDeleteAlbums.getDisposable()) && kotlin.e.b.k.a(this.albumIdList, operationDeleteAlbums.albumIdList) && kotlin.e.b.k.a(this.completable, operationDeleteAlbums.completable)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Fields are combined with the 31 multiplier in equals order. Reordering them changes the hash
     * value.
     */
    @Override
    public int hashCode() {
        String id = this.getId();
        int result = (id != null ? id.hashCode() : 0) * 31;
        io.reactivex.b.c_2 disposable = this.getDisposable();
        result = (result + (disposable != null ? disposable.hashCode() : 0)) * 31;
        List<String> albumIdList = this.albumIdList;
        result = (result + (albumIdList != null ? albumIdList.hashCode() : 0)) * 31;
        io.reactivex.b_2 completable = this.completable;
        return result + (completable != null ? completable.hashCode() : 0);
    }

    /**
     * albumIdList is printed in full, so the string grows with the number of albums.
     */
    @Override
    public String toString() {
        return "OperationDeleteAlbums(id=" + this.getId() + ", disposable=" + this.getDisposable() + ", albumIdList=" + this.albumIdList + ", completable=" + this.completable + ")";
    }
}
