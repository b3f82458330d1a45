/*
 * Records the upload state of one item: a photoId, operation and proxy upload ids, a forced flag,
 * a retry count with a next retry time, and a float progress. Every field except progress has a
 * setter; progress is set only at construction. A defaulting constructor fills unset fields from a
 * mask before delegating to the full one. equals, hashCode and toString cover all eight fields,
 * and there is no copy method.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UploadEntity {
   private long autoId;
   private long photoId;
   private String operationId;
   private String proxyUploadId;
   private boolean isForced;
   /**
    * retryCount and nextRetryAt have no bounds enforced here; their setters accept any int or
    * long, negatives included.
    */
   private int retryCount;
   private long nextRetryAt;
   /**
    * Read-only after construction; the value is whatever the constructor received, which is 0.0F
    * under the defaulting constructor when bit 128 is set.
    */
   private float progress;

   public final long getAutoId() {
      return this.autoId;
   }

   public final void setAutoId(long autoId) {
      this.autoId = autoId;
   }

   public final long getPhotoId() {
      return this.photoId;
   }

   public final void setPhotoId(long photoId) {
      this.photoId = photoId;
   }

   public final void setOperationId(String operationId) {
      this.operationId = operationId;
   }

   public final String getOperationId() {
      return this.operationId;
   }

   public final void setProxyUploadId(String proxyUploadId) {
      this.proxyUploadId = proxyUploadId;
   }

   public final String getProxyUploadId() {
      return this.proxyUploadId;
   }

   public final void setForced(boolean isForced) {
      this.isForced = isForced;
   }

   public final boolean isForced() {
      return this.isForced;
   }

   public final void setRetryCount(int retryCount) {
      this.retryCount = retryCount;
   }

   public final int getRetryCount() {
      return this.retryCount;
   }

   public final void setNextRetryAt(long nextRetryAt) {
      this.nextRetryAt = nextRetryAt;
   }

   public final long getNextRetryAt() {
      return this.nextRetryAt;
   }

   public final float getProgress() {
      return this.progress;
   }

   public UploadEntity(long autoId, long photoId, String operationId, String proxyUploadId, boolean isForced, int retryCount, long nextRetryAt, float progress) {
      this.autoId = autoId;
      this.photoId = photoId;
      this.operationId = operationId;
      this.proxyUploadId = proxyUploadId;
      this.isForced = isForced;
      this.retryCount = retryCount;
      this.nextRetryAt = nextRetryAt;
      this.progress = progress;
   }

   // Kotlin default arguments: each bit set in mask replaces the argument with its default value
   public UploadEntity(long autoId, long photoId, String operationId, String proxyUploadId, boolean isForced, int retryCount, long nextRetryAt, float progress, int mask, DefaultConstructorMarker marker) {
      // Bit 1 is never tested, so autoId always comes from the argument; the remaining bits,
      // written in decimal, run from 2 for photoId to 128 for progress. With mask 254 every other
      // field resets: photoId 0, both ids null, isForced false, retryCount 0, nextRetryAt 0 and
      // progress 0.0F.
      this(autoId,
              (mask & 2) != 0 ? 0L : photoId,
              (mask & 4) != 0 ? null : operationId,
              (mask & 8) != 0 ? null : proxyUploadId,
              (mask & 16) != 0 ? false : isForced,
              (mask & 32) != 0 ? 0 : retryCount,
              (mask & 64) != 0 ? 0L : nextRetryAt,
              (mask & 128) != 0 ? 0.0F : progress);
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof UploadEntity) {
            UploadEntity other = (UploadEntity) o;
            // Float.compare treats NaN as equal to NaN and 0.0F as different from -0.0F, which
            // matches the floatToIntBits step in hashCode.
            if (this.autoId == other.autoId
                    && this.photoId == other.photoId
                    && Intrinsics.areEqual(this.operationId, other.operationId)
                    && Intrinsics.areEqual(this.proxyUploadId, other.proxyUploadId)
                    && this.isForced == other.isForced
                    && this.retryCount == other.retryCount
                    && this.nextRetryAt == other.nextRetryAt
                    && Float.compare(this.progress, other.progress) == 0) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Folds each long by xoring its halves, adds retryCount directly and adds progress via
      // floatToIntBits, multiplying by 31 at each step. For example, autoId 5 with everything else
      // zero, null or false gives 5 times 31^7 in int arithmetic.
      int result = (int) (this.autoId ^ (this.autoId >>> 32));
      result = result * 31 + (int) (this.photoId ^ (this.photoId >>> 32));
      result = result * 31 + (this.operationId != null ? this.operationId.hashCode() : 0);
      result = result * 31 + (this.proxyUploadId != null ? this.proxyUploadId.hashCode() : 0);
      result = result * 31 + (this.isForced ? 1 : 0);
      result = result * 31 + this.retryCount;
      result = result * 31 + (int) (this.nextRetryAt ^ (this.nextRetryAt >>> 32));
      result = result * 31 + Float.floatToIntBits(this.progress);
      return result;
   }

   @Override
   public String toString() {
      return "UploadEntity(autoId=" + this.autoId + ", photoId=" + this.photoId + ", operationId=" + this.operationId
              + ", proxyUploadId=" + this.proxyUploadId + ", isForced=" + this.isForced + ", retryCount=" + this.retryCount
              + ", nextRetryAt=" + this.nextRetryAt + ", progress=" + this.progress + ")";
   }
}
