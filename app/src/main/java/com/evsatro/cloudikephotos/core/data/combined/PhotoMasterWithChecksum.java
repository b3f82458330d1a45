/*
 * Pairs a PhotoMasterEntity with a checksum string; both must be non-null when built and stay
 * fixed. equals, hashCode and toString all use the two parts in the order photo then checksum, so
 * a pair matches another only when both the photo record and the checksum are equal.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoMasterWithChecksum {
   private final PhotoMasterEntity photo;
   private final String checksum;

   public PhotoMasterWithChecksum(PhotoMasterEntity photo, String checksum) {
      // A null photo or checksum fails here at once, before any field is set.
      Intrinsics.checkNotNullParameter(photo, "photo");
      Intrinsics.checkNotNullParameter(checksum, "checksum");
      this.photo = photo;
      this.checksum = checksum;
   }

   public final PhotoMasterEntity getPhoto() {
      return this.photo;
   }

   public final String getChecksum() {
      return this.checksum;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (this != other) {
         same: {
            if (other instanceof PhotoMasterWithChecksum) {
               PhotoMasterWithChecksum that = (PhotoMasterWithChecksum)other;
               if (Intrinsics.areEqual(this.photo, that.photo) && Intrinsics.areEqual(this.checksum, that.checksum)) {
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
      PhotoMasterEntity photo = this.photo;
      int checksumHash = 0;
      int result;
      if (photo != null) {
         result = photo.hashCode();
      } else {
         result = 0;
      }

      // The hash is photoHash*31 + checksumHash: photoHash 10 with checksumHash 1 gives 311.
      result *= 31;
      String checksum = this.checksum;
      if (checksum != null) {
         checksumHash = checksum.hashCode();
      }

      return result + checksumHash;
   }

   @Override
   public String toString() {
      // Output is labelled PhotoMasterWithChecksumDto.
      StringBuilder builder = new StringBuilder("PhotoMasterWithChecksumDto(photo=");
      builder.append(this.photo);
      builder.append(", checksum=");
      builder.append(this.checksum);
      builder.append(")");
      return builder.toString();
   }
}
