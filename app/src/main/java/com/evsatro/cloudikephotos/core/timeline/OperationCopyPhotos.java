/*
 * Value object for one copy of photos from a user to a family user. It bundles an operation id,
 * the Completable that does the copy, the Disposable of its subscription and the photos involved.
 * The id and the Disposable are also reachable through the Operation base methods, so code holding
 * only the base type can identify the operation and get at the handle of its running work. equals,
 * hashCode and toString cover all six fields, so two instances are equal only when every field
 * matches, including the Disposable and Completable objects themselves.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class OperationCopyPhotos extends Operation {
    @NotNull
    private final String operationId;
    @NotNull
    private final Disposable disposable;
    @NotNull
    private final String fromUserId;
    @NotNull
    private final String toFamilyUserId;
    @NotNull
    private final List<PhotoItem> photoList;
    /**
     * Kept so other code can subscribe to or chain after the same copy work; this class never
     * subscribes to it.
     */
    @NotNull
    private final Completable completable;

    @NotNull
    public String getOperationId() {
        return this.operationId;
    }

    @NotNull
    @Override
    public Disposable getDisposable() {
        return this.disposable;
    }

    @NotNull
    public final List<PhotoItem> getPhotoList() {
        return this.photoList;
    }

    @NotNull
    public final Completable getCompletable() {
        return this.completable;
    }

    public OperationCopyPhotos(@NotNull String id, @NotNull Disposable disposable, @NotNull String fromUserId, @NotNull String toFamilyUserId, @NotNull List<PhotoItem> photoList, @NotNull Completable completable) {
        // Passing null only selects the base class's public constructor; the marker value is
        // ignored there.
        super(null);
        // Every argument is checked before any field is assigned, so a null argument fails with a
        // message naming that parameter.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(disposable, "disposable");
        Intrinsics.checkNotNullParameter(fromUserId, "fromUserId");
        Intrinsics.checkNotNullParameter(toFamilyUserId, "toFamilyUserId");
        Intrinsics.checkNotNullParameter(photoList, "photoList");
        Intrinsics.checkNotNullParameter(completable, "completable");
        this.disposable = disposable;
        this.fromUserId = fromUserId;
        this.toFamilyUserId = toFamilyUserId;
        this.photoList = photoList;
        this.completable = completable;
        // The id argument becomes operationId, which getOperationId returns and equals compares
        // first.
        this.operationId = id;
    }

    @NotNull
    @Override
    public String toString() {
        return "OperationCopyPhotos(id=" + this.getOperationId() + ", disposable=" + this.getDisposable() + ", fromUserId=" + this.fromUserId + ", toFamilyUserId=" + this.toFamilyUserId + ", photoList=" + this.photoList + ", completable=" + this.completable + ")";
    }

    @Override
    public int hashCode() {
        String id = this.getOperationId();
        // Uses a 31-multiplier fold over the six fields in the same order as toString. The null
        // branches yield 0, but the constructor checks make every field non-null.
        int hash = (id != null ? id.hashCode() : 0) * 31;
        Disposable disposable = this.getDisposable();
        hash = (hash + (disposable != null ? disposable.hashCode() : 0)) * 31;
        String fromUserId = this.fromUserId;
        hash = (hash + (fromUserId != null ? fromUserId.hashCode() : 0)) * 31;
        String toFamilyUserId = this.toFamilyUserId;
        hash = (hash + (toFamilyUserId != null ? toFamilyUserId.hashCode() : 0)) * 31;
        List<PhotoItem> photoList = this.photoList;
        hash = (hash + (photoList != null ? photoList.hashCode() : 0)) * 31;
        Completable completable = this.completable;
        return hash + (completable != null ? completable.hashCode() : 0);
    }

    @Override
    public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
        if (this != other) {
            if (other instanceof OperationCopyPhotos) {
                OperationCopyPhotos that = (OperationCopyPhotos) other;
                // Stops at the first differing field. Because the Disposable and Completable are
                // compared too, two operations with the same id and photos but different
                // subscriptions are not equal.
                if (Intrinsics.areEqual(this.getOperationId(), that.getOperationId()) && Intrinsics.areEqual(this.getDisposable(), that.getDisposable()) && Intrinsics.areEqual(this.fromUserId, that.fromUserId) && Intrinsics.areEqual(this.toFamilyUserId, that.toFamilyUserId) && Intrinsics.areEqual(this.photoList, that.photoList) && Intrinsics.areEqual(this.completable, that.completable)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
