/*
 * Pairs a LocalFileEntity with a checksum string, both required non-null at construction and never
 * changed afterwards. Equality and hashing take both parts, so the same file record with a
 * different checksum counts as a different value.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;

import kotlin.jvm.internal.Intrinsics;

public final class LocalFileWithChecksum {
   private final LocalFileEntity file;
   private final String checksum;

   public LocalFileWithChecksum(LocalFileEntity file, String checksum) {
      Intrinsics.checkNotNullParameter(file, "file");
      Intrinsics.checkNotNullParameter(checksum, "checksum");
      this.file = file;
      this.checksum = checksum;
   }

   public final LocalFileEntity getFile() {
      return this.file;
   }

   public final String getChecksum() {
      return this.checksum;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (this != other) {
         same: {
            if (other instanceof LocalFileWithChecksum) {
               LocalFileWithChecksum that = (LocalFileWithChecksum)other;
               // Both the file record and the checksum must be equal by Intrinsics.areEqual; the
               // checksum comparison is plain String equality, so differences in letter case
               // count.
               if (Intrinsics.areEqual(this.file, that.file) && Intrinsics.areEqual(this.checksum, that.checksum)) {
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
      LocalFileEntity file = this.file;
      int checksumHash = 0;
      int result;
      if (file != null) {
         result = file.hashCode();
      } else {
         result = 0;
      }

      // The hash is fileHash*31 + checksumHash; for example, fileHash 2 and checksumHash 7 give
      // 69.
      result *= 31;
      String checksum = this.checksum;
      if (checksum != null) {
         checksumHash = checksum.hashCode();
      }

      return result + checksumHash;
   }

   @Override
   public String toString() {
      // Output is labelled LocalFileWithChecksumDto.
      StringBuilder builder = new StringBuilder("LocalFileWithChecksumDto(file=");
      builder.append(this.file);
      builder.append(", checksum=");
      builder.append(this.checksum);
      builder.append(")");
      return builder.toString();
   }
}
