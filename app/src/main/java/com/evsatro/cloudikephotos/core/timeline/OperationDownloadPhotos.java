/*
 * Holds one photo download operation: its id, the Disposable for the running work, the photos and
 * a stream of DownloadStatus values. All four are fixed in the constructor after null checks,
 * exposed through getters (except the photos), and together they define the value equality and
 * hash.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.download.DownloadStatus;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.List;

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
    private final Disposable disposable;
    /**
     * There is no getter. The list is used only in toString, equals and hashCode.
     */
    @NotNull
    private final List<PhotoItem> photoList;
    @NotNull
    private final Observable<DownloadStatus> statusObservable;

    @NotNull
    public String getOperationId() {
        return this.operationId;
    }

    @NotNull
    @Override
    public Disposable getDisposable() {
        return this.disposable;
    }

    /**
     * Returns the stored stream itself, so every caller subscribes to the same Observable object.
     */
    @NotNull
    public final Observable<DownloadStatus> getStatusObservable() {
        return this.statusObservable;
    }

    /**
     * The id argument is stored as operationId.
     */
    public OperationDownloadPhotos(@NotNull String id, @NotNull Disposable disposable, @NotNull List<PhotoItem> photoList, @NotNull Observable<DownloadStatus> statusObservable) {
        super(null);
        // Each check throws before any field is assigned, so a call with a null argument fails and
        // never yields an instance.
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

    /**
     * Folds the fields with 31 in the order equals compares them, so equal operations hash alike.
     * For example, if only the id hash h were nonzero, the result would be h * 31 * 31 * 31 = h *
     * 29791.
     */
    @Override
    public int hashCode() {
        String id = this.getOperationId();
        // The null branches give 0, though the constructor never lets a null field through.
        int hash = (id != null ? id.hashCode() : 0) * 31;
        Disposable disposable = this.getDisposable();
        hash = (hash + (disposable != null ? disposable.hashCode() : 0)) * 31;
        List<PhotoItem> photoList = this.photoList;
        hash = (hash + (photoList != null ? photoList.hashCode() : 0)) * 31;
        Observable<DownloadStatus> statusObservable = this.statusObservable;
        return hash + (statusObservable != null ? statusObservable.hashCode() : 0);
    }

    @Override
    public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
        // The same reference returns true at once, without comparing the fields.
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
