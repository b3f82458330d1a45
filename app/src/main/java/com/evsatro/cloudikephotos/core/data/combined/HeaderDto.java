/*
 * Holds a date label together with an id and an original creation time, and can turn itself into a
 * PhotoMasterEntity through toPhoto. Instances never change; copy returns a new one, and the
 * static copy overload lets a bit mask choose which fields come from an existing header.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import kotlin.jvm.internal.Intrinsics;

public final class HeaderDto {
   private final String date;
   private final long autoId;
   private final long createdOrigAt;

   public HeaderDto(long autoId, String date, long createdOrigAt) {
      Intrinsics.checkNotNullParameter(date, "date");
      this.autoId = autoId;
      this.date = date;
      this.createdOrigAt = createdOrigAt;
   }

   public final String getDate() {
      return this.date;
   }

   public final long getCreatedOrigAt() {
      return this.createdOrigAt;
   }

   /**
    * autoId fills the first argument, createdOrigAt the seventh and date the seventeenth; every
    * other argument is a fixed constant or null, the same for all headers.
    */
   public final PhotoMasterEntity toPhoto() {
      return new PhotoMasterEntity(
         this.autoId, 0L, null, null, null, null,
         this.createdOrigAt, null, null, null, null, null,
         null, false, null, true, this.date, true,
         false, 294844, null
      );
   }

   // Copy with defaults: each bit of the mask takes the value from the given header instead
   public static HeaderDto copy(HeaderDto header, long autoId, String date, long createdOrigAt, int mask, Object marker) {
      // Example: mask 5 (bits 1 and 4) keeps header.autoId and header.createdOrigAt but uses the
      // date argument; mask 0 uses all three arguments.
      if ((mask & 1) != 0) {
         autoId = header.autoId;
      }

      if ((mask & 2) != 0) {
         date = header.date;
      }

      if ((mask & 4) != 0) {
         createdOrigAt = header.createdOrigAt;
      }

      // The result still goes through the instance copy, so a null date that survives the mask
      // fails the non-null check there.
      return header.copy(autoId, date, createdOrigAt);
   }

   public final HeaderDto copy(long autoId, String date, long createdOrigAt) {
      Intrinsics.checkNotNullParameter(date, "date");
      return new HeaderDto(autoId, date, createdOrigAt);
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof HeaderDto) {
            HeaderDto that = (HeaderDto)other;
            if (this.autoId == that.autoId && Intrinsics.areEqual(this.date, that.date) && this.createdOrigAt == that.createdOrigAt) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      long autoId = this.autoId;
      // Each long is folded to an int as (int)(v ^ v >>> 32); for v = 2^32 + 5 the high word 1
      // XORs the low word 5 to give 4.
      int autoIdHash = (int)(autoId ^ autoId >>> 32);
      String date = this.date;
      int result;
      if (date != null) {
         result = date.hashCode();
      } else {
         result = 0;
      }

      // The hash is (autoIdHash*31 + dateHash)*31 + createdOrigAtHash, the same order in which
      // equals checks the fields.
      result = (autoIdHash * 31 + result) * 31;
      long createdOrigAt = this.createdOrigAt;
      return result + (int)(createdOrigAt ^ createdOrigAt >>> 32);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("HeaderDto(autoId=");
      builder.append(this.autoId);
      builder.append(", date=");
      builder.append(this.date);
      builder.append(", createdOrigAt=");
      builder.append(this.createdOrigAt);
      builder.append(")");
      return builder.toString();
   }
}
