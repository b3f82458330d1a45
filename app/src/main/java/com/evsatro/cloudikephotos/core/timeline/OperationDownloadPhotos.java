package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.download.DownloadStatus;

import io.reactivex.b.c_2;
import io.reactivex.n;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Describes downloading photos. Progress is published as DownloadStatus values on
 * statusObservable.
 */
public final class OperationDownloadPhotos extends Operation {
    @NotNull
    private final String operationId;
    @NotNull
    private final c_2 disposable;
    /**
     * There is no getter. The list is used only in toString, equals and hashCode.
     */
    @NotNull
    private final List<PhotoItem> photoList;
    @NotNull
    private final n<DownloadStatus> statusObservable;

    @NotNull
    public String getOperationId() {
        return this.operationId;
    }

    @NotNull
    @Override
    public c_2 getDisposable() {
        return this.disposable;
    }

    @NotNull
    public final n<DownloadStatus> getStatusObservable() {
        return this.statusObservable;
    }

    /**
     * The id argument is stored as operationId.
     */
    public OperationDownloadPhotos(@NotNull String id, @NotNull c_2 disposable, @NotNull List<PhotoItem> photoList, @NotNull n<DownloadStatus> statusObservable) {
        super((DefaultConstructorMarker) null);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(disposable, "disposable");
        Intrinsics.checkNotNullParameter(photoList, "photoList");
        Intrinsics.checkNotNullParameter(statusObservable, "statusObservable");
        this.disposable = disposable;
        this.photoList = photoList;
        this.statusObservable = statusObservable;
        this.operationId = id;
    }

    @NotNull
    @Override
    public String toString() {
        // Prints the whole photo list, so the output grows with the number of photos.
        return "OperationDownloadPhotos(id=" + this.getOperationId() + ", disposable=" + this.getDisposable() + ", photoList=" + this.photoList + ", statusObservable=" + this.statusObservable + ")";
    }

    @Override
    public int hashCode() {
        String id = this.getOperationId();
        int hash = (id != null ? id.hashCode() : 0) * 31;
        c_2 disposable = this.getDisposable();
        hash = (hash + (disposable != null ? disposable.hashCode() : 0)) * 31;
        List<PhotoItem> photoList = this.photoList;
        hash = (hash + (photoList != null ? photoList.hashCode() : 0)) * 31;
        n<DownloadStatus> statusObservable = this.statusObservable;
        return hash + (statusObservable != null ? statusObservable.hashCode() : 0);
    }

    @Override
    public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
        if (this != other) {
            if (other instanceof OperationDownloadPhotos) {
                OperationDownloadPhotos that = (OperationDownloadPhotos) other;
                // Besides the id and the photos, equality needs equal disposable and status stream
                // values.
                if (Intrinsics.areEqual(this.getOperationId(), that.getOperationId()) && Intrinsics.areEqual(this.getDisposable(), that.getDisposable()) && Intrinsics.areEqual(this.photoList, that.photoList) && Intrinsics.areEqual(this.statusObservable, that.statusObservable)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
