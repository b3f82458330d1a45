/*
 * Joins an album row with an optional cover photo, which comes as a master record and an attribute
 * record, and converts the three into the AlbumItem model through toAlbumItem. The album must be
 * non-null, while either cover part may be null. equals, hashCode and toString take all three
 * parts in the same order, so two instances match only when the album, the cover and the
 * attributes are all equal.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumWithCover {
   private final AlbumEntity album;
   private final PhotoMasterEntity cover;
   private final PhotoAttrEntity coverAttr;

   /**
    * album fails at once on null; cover and coverAttr are stored unchecked, and null in either one
    * means the album converts without a cover.
    */
   public AlbumWithCover(AlbumEntity album, PhotoMasterEntity cover, PhotoAttrEntity coverAttr) {
      Intrinsics.checkNotNullParameter(album, "album");
      this.album = album;
      this.cover = cover;
      this.coverAttr = coverAttr;
   }

   public final AlbumItem toAlbumItem() {
      PhotoItem cover;
      String id = this.album.getId();
      // The cover photo is only built when both its master record and its attributes are present
      if (this.cover != null && this.coverAttr != null) {
         // Identity, timestamps, text and URL fields come from the master record, while media
         // type, pixel size, byte size and file path come from the attribute record.
         long autoId = this.cover.getAutoId();
         String backendId = this.cover.getBackendId();
         long createdOrigAt = this.cover.getCreatedOrigAt();
         Long updatedAt = this.cover.getUpdatedAt();
         Long userId = this.cover.getUserId();
         String description = this.cover.getDescription();
         PhotoItem.MediaType mediaType = PhotoItem.MediaType.Companion.fromValue(this.coverAttr.getMediaType());
         int width = this.coverAttr.getWidth();
         int height = this.coverAttr.getHeight();
         String previewUrl = this.cover.getPreviewUrl();
         String smallUrl = this.cover.getThumbSmallUrl();
         String middleUrl = this.cover.getThumbMiddleUrl();
         long size = this.coverAttr.getSize();
         String filePath = this.coverAttr.getFilePath();
         // A cover built here is always marked DONE, and the final false fills the slot that
         // TimelineItem.toPhotoItem fills with its header flag.
         PhotoItem.SyncStatus syncStatus = PhotoItem.SyncStatus.DONE;
         cover = new PhotoItem(
            autoId, backendId, userId, createdOrigAt, updatedAt,
            description, mediaType, width, height, previewUrl,
            smallUrl, middleUrl, size, filePath, syncStatus, false
         );
      } else {
         cover = null;
      }

      // Album fields are copied as they are, except the stored type value, which goes through
      // AlbumItem.Type.Companion.fromValue; the id read at the start fills the first argument.
      long createdAt = this.album.getCreatedAt();
      long updatedAt = this.album.getUpdatedAt();
      String description = this.album.getDescription();
      AlbumItem.Type type = AlbumItem.Type.Companion.fromValue(this.album.getType());
      String sharedHash = this.album.getSharedHash();
      boolean sharedForEdit = this.album.isSharedForEdit();
      String sharedLink = this.album.getSharedLink();
      int photoCount = this.album.getPhotoCount();
      long firstPhotoCreatedAt = this.album.getFirstPhotoCreatedAt();
      long lastPhotoCreatedAt = this.album.getLastPhotoCreatedAt();
      return new AlbumItem(id, cover, createdAt, updatedAt, description, type, sharedHash, sharedForEdit, sharedLink, photoCount, firstPhotoCreatedAt, lastPhotoCreatedAt);
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      // Reference equality returns true at once; otherwise the other object must be an
      // AlbumWithCover whose three parts are equal by Intrinsics.areEqual, which also treats two
      // null covers as equal.
      if (this != other) {
         same: {
            if (other instanceof AlbumWithCover) {
               AlbumWithCover that = (AlbumWithCover)other;
               if (Intrinsics.areEqual(this.album, that.album) && Intrinsics.areEqual(this.cover, that.cover) && Intrinsics.areEqual(this.coverAttr, that.coverAttr)) {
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
      AlbumEntity album = this.album;
      int coverAttrHash = 0;
      int result;
      if (album != null) {
         result = album.hashCode();
      } else {
         result = 0;
      }

      // Each part is folded in as result * 31 + partHash, with a null part counting as 0: with
      // hashes 1, 2 and 3 the result is (1*31 + 2)*31 + 3 = 1026.
      result *= 31;
      PhotoMasterEntity cover = this.cover;
      int coverHash;
      if (cover != null) {
         coverHash = cover.hashCode();
      } else {
         coverHash = 0;
      }

      result = (result + coverHash) * 31;
      PhotoAttrEntity coverAttr = this.coverAttr;
      if (coverAttr != null) {
         coverAttrHash = coverAttr.hashCode();
      }

      return result + coverAttrHash;
   }

   @Override
   public String toString() {
      // Output appears under the AlbumWithCoverDto label and prints each part with its own
      // toString.
      StringBuilder builder = new StringBuilder("AlbumWithCoverDto(album=");
      builder.append(this.album);
      builder.append(", cover=");
      builder.append(this.cover);
      builder.append(", coverAttr=");
      builder.append(this.coverAttr);
      builder.append(")");
      return builder.toString();
   }
}
