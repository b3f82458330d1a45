/*
 * Pairs a PhotoWithAttrAndUpload with an UploadStatus2 value held as originalStatus; both are
 * required non-null, and neither reference is replaced after construction. The composite itself
 * stays mutable through setUpload, and because its equals and hashCode include the upload record,
 * the equality and hash of this pair change with it.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import kotlin.jvm.internal.Intrinsics;

public final class UploadCompAndStatus {
   private final PhotoWithAttrAndUpload composite;
   /**
    * Holds whatever status the caller passed in; nothing here reads or updates it beyond the
    * getter, equality, hashing and toString.
    */
   private final PhotoMasterEntity.UploadStatus2 originalStatus;

   public UploadCompAndStatus(PhotoWithAttrAndUpload composite, PhotoMasterEntity.UploadStatus2 originalStatus) {
      Intrinsics.checkNotNullParameter(composite, "composite");
      Intrinsics.checkNotNullParameter(originalStatus, "originalStatus");
      this.composite = composite;
      this.originalStatus = originalStatus;
   }

   public final PhotoWithAttrAndUpload getComposite() {
      return this.composite;
   }

   public final PhotoMasterEntity.UploadStatus2 getOriginalStatus() {
      return this.originalStatus;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (this != other) {
         same: {
            if (other instanceof UploadCompAndStatus) {
               UploadCompAndStatus that = (UploadCompAndStatus)other;
               // The status is an enum, so areEqual here amounts to identity of the constant.
               if (Intrinsics.areEqual(this.composite, that.composite) && Intrinsics.areEqual(this.originalStatus, that.originalStatus)) {
                  break same;
               }
            }

            result = false;
            return result;
         }
      }

      result = true;
      return result;
   }

   @Override
   public int hashCode() {
      PhotoWithAttrAndUpload composite = this.composite;
      int statusHash = 0;
      int result;
      if (composite != null) {
         result = composite.hashCode();
      } else {
         result = 0;
      }

      // The hash is compositeHash*31 + statusHash; an enum's hash is its identity hash, so it can
      // differ between runs of the process.
      result *= 31;
      PhotoMasterEntity.UploadStatus2 originalStatus = this.originalStatus;
      if (originalStatus != null) {
         statusHash = originalStatus.hashCode();
      }

      return result + statusHash;
   }

   @Override
   public String toString() {
      // Output is labelled UploadCompAndStatusDto and nests the composite's own toString.
      StringBuilder builder = new StringBuilder("UploadCompAndStatusDto(composite=");
      builder.append(this.composite);
      builder.append(", originalStatus=");
      builder.append(this.originalStatus);
      builder.append(")");
      return builder.toString();
   }
}
