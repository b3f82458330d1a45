/*
 * Pairs a photo id string with an album id string and an existence flag; the class has no setters,
 * so the values stay fixed once constructed. The no-argument constructor goes through the
 * defaulting constructor, and equals, hashCode and toString cover all three fields.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PhotoToAlbumEntity {
   private String photoId;
   private String albumId;
   private boolean isExist;

   public final String getPhotoId() {
      return this.photoId;
   }

   public final String getAlbumId() {
      return this.albumId;
   }

   public final boolean isExist() {
      return this.isExist;
   }

   public PhotoToAlbumEntity(String photoId, String albumId, boolean isExist) {
      super();
      this.photoId = photoId;
      this.albumId = albumId;
      this.isExist = isExist;
   }

   // Kotlin default arguments: each bit set in mask replaces the argument with its default value
   public PhotoToAlbumEntity(String photoId, String albumId, boolean isExist, int mask, DefaultConstructorMarker marker) {
      // Each set bit replaces its argument: bit 1 gives photoId "", bit 2 gives albumId "" and bit
      // 4 gives isExist true.
      this((mask & 1) != 0 ? "" : photoId,
              (mask & 2) != 0 ? "" : albumId,
              (mask & 4) != 0 ? true : isExist);
   }

   public PhotoToAlbumEntity() {
      // Mask 7 sets bits 1, 2 and 4, so the null, null and false arguments are all replaced and
      // the result has photoId "", albumId "" and isExist true.
      this(null, null, false, 7, null);
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof PhotoToAlbumEntity) {
            PhotoToAlbumEntity other = (PhotoToAlbumEntity) o;
            if (Intrinsics.areEqual(this.photoId, other.photoId)
                    && Intrinsics.areEqual(this.albumId, other.albumId)
                    && this.isExist == other.isExist) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Starts from the photoId hash, with null giving 0, then mixes in albumId and the flag with
      // factor 31.
      int result = this.photoId != null ? this.photoId.hashCode() : 0;
      result = result * 31 + (this.albumId != null ? this.albumId.hashCode() : 0);
      result = result * 31 + (this.isExist ? 1 : 0);
      return result;
   }

   @Override
   public String toString() {
      return "PhotoToAlbumEntity(photoId=" + this.photoId + ", albumId=" + this.albumId + ", isExist=" + this.isExist + ")";
   }
}
