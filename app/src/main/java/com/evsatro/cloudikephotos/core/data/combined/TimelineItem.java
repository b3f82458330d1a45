/*
 * Carries one flat timeline row, either a photo or a header, with its media, size, URL and
 * upload-status columns, and converts it to the PhotoItem model through toPhotoItem. The
 * conversion turns the stored media-type string into a PhotoItem.MediaType and the upload-status
 * string into a PhotoItem.SyncStatus by matching the names of PhotoMasterEntity.UploadStatus2
 * constants. All fields are fixed at construction and none is null-checked, so any reference
 * column may be null. equals and hashCode compare all sixteen fields.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import kotlin.jvm.internal.Intrinsics;

public final class TimelineItem {
   private final long id;
   private final String backendId;
   private final Long userId;
   private final long createdOrigAt;
   private final Long updatedAt;
   private final String description;
   private final String mediaType;
   private final int width;
   private final int height;
   private final String previewUrl;
   private final String smallUrl;
   private final String middleUrl;
   private final long size;
   private final String localPath;
   /**
    * Stored as the name of a PhotoMasterEntity.UploadStatus2 constant; toPhotoItem rejects
    * anything else unless isHeader is set.
    */
   private final String uploadStatus;
   /**
    * Marks a header row; it relaxes the upload-status check in toPhotoItem and is passed on as the
    * last PhotoItem argument.
    */
   private final boolean isHeader;

   public TimelineItem(
      long id,
      String backendId,
      Long userId,
      long createdOrigAt,
      Long updatedAt,
      String description,
      String mediaType,
      int width,
      int height,
      String previewUrl,
      String smallUrl,
      String middleUrl,
      long size,
      String localPath,
      String uploadStatus,
      boolean isHeader
   ) {
      // Values are stored as given with no checks, so nulls and unmatched status strings surface
      // only when toPhotoItem runs.
      this.id = id;
      this.backendId = backendId;
      this.userId = userId;
      this.createdOrigAt = createdOrigAt;
      this.updatedAt = updatedAt;
      this.description = description;
      this.mediaType = mediaType;
      this.width = width;
      this.height = height;
      this.previewUrl = previewUrl;
      this.smallUrl = smallUrl;
      this.middleUrl = middleUrl;
      this.size = size;
      this.localPath = localPath;
      this.uploadStatus = uploadStatus;
      this.isHeader = isHeader;
   }

   public final PhotoItem toPhotoItem() {
      // Missing or unknown media types fall back to a photo
      PhotoItem.MediaType photoType = this.mediaType != null ? PhotoItem.MediaType.Companion.fromValue(this.mediaType) : null;
      // Only a null mediaType or a null from fromValue reaches this fallback; any non-null result
      // is kept as it is.
      if (photoType == null) {
         photoType = PhotoItem.MediaType.PHOTO;
      }

      PhotoItem.SyncStatus syncStatus;
      String status = this.uploadStatus;
      // Statuses are matched by exact, case-sensitive comparison with enum constant names, and
      // several constants collapse into one sync state: PENDING stays PENDING, UPLOADING,
      // INTERRUPTED and CONFIRMING become UPLOADING, DONE stays DONE, and ERROR and
      // PERMANENT_ERROR become ERROR.
      if (Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.PENDING.name())) {
         syncStatus = PhotoItem.SyncStatus.PENDING;
      } else if (!Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.UPLOADING.name()) && !Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.INTERRUPTED.name()) && !Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.CONFIRMING.name())) {
         if (Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.DONE.name())) {
            syncStatus = PhotoItem.SyncStatus.DONE;
         } else if (!Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.ERROR.name()) && !Intrinsics.areEqual(status, PhotoMasterEntity.UploadStatus2.PERMANENT_ERROR.name())) {
            // Headers carry no upload status and are treated as done
            if (!this.isHeader) {
               // A non-header row with any other value, including null or a lowercase name such as
               // done, throws IllegalStateException with the text Unknown upload status followed
               // by the value, for example Unknown upload status null.
               StringBuilder message = new StringBuilder("Unknown upload status ");
               message.append(this.uploadStatus);
               throw new IllegalStateException(message.toString());
            }

            // A header with a null or unmatched status reaches this line; a header whose status
            // does match a name maps like any other row.
            syncStatus = PhotoItem.SyncStatus.DONE;
         } else {
            syncStatus = PhotoItem.SyncStatus.ERROR;
         }
      } else {
         syncStatus = PhotoItem.SyncStatus.UPLOADING;
      }

      // Every column is passed through unchanged except the two converted enums, and isHeader is
      // forwarded in the final position.
      return new PhotoItem(
         this.id, this.backendId, this.userId, this.createdOrigAt, this.updatedAt,
         this.description, photoType, this.width, this.height, this.previewUrl,
         this.smallUrl, this.middleUrl, this.size, this.localPath, syncStatus, this.isHeader
      );
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (this != other) {
         same: {
            if (other instanceof TimelineItem) {
               TimelineItem that = (TimelineItem)other;
               // Fields are compared in declaration order; reference fields use
               // Intrinsics.areEqual so two nulls match, and uploadStatus is compared as the raw
               // string, not as its mapped sync state.
               if (this.id == that.id
                  && Intrinsics.areEqual(this.backendId, that.backendId)
                  && Intrinsics.areEqual(this.userId, that.userId)
                  && this.createdOrigAt == that.createdOrigAt
                  && Intrinsics.areEqual(this.updatedAt, that.updatedAt)
                  && Intrinsics.areEqual(this.description, that.description)
                  && Intrinsics.areEqual(this.mediaType, that.mediaType)
                  && this.width == that.width
                  && this.height == that.height
                  && Intrinsics.areEqual(this.previewUrl, that.previewUrl)
                  && Intrinsics.areEqual(this.smallUrl, that.smallUrl)
                  && Intrinsics.areEqual(this.middleUrl, that.middleUrl)
                  && this.size == that.size
                  && Intrinsics.areEqual(this.localPath, that.localPath)
                  && Intrinsics.areEqual(this.uploadStatus, that.uploadStatus)
                  && this.isHeader == that.isHeader) {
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
      long id = this.id;
      // Each step is result*31 + fieldHash, with longs folded as (int)(v ^ v >>> 32), null
      // references counting as 0 and isHeader as 1 or 0; for example, id 1 followed by a null
      // backendId gives 1*31 + 0 = 31 before userId is added.
      int result = (int)(id ^ id >>> 32);
      result = result * 31 + (this.backendId != null ? this.backendId.hashCode() : 0);
      result = result * 31 + (this.userId != null ? this.userId.hashCode() : 0);
      long createdOrigAt = this.createdOrigAt;
      result = result * 31 + (int)(createdOrigAt ^ createdOrigAt >>> 32);
      result = result * 31 + (this.updatedAt != null ? this.updatedAt.hashCode() : 0);
      result = result * 31 + (this.description != null ? this.description.hashCode() : 0);
      result = result * 31 + (this.mediaType != null ? this.mediaType.hashCode() : 0);
      result = result * 31 + this.width;
      result = result * 31 + this.height;
      result = result * 31 + (this.previewUrl != null ? this.previewUrl.hashCode() : 0);
      result = result * 31 + (this.smallUrl != null ? this.smallUrl.hashCode() : 0);
      result = result * 31 + (this.middleUrl != null ? this.middleUrl.hashCode() : 0);
      long size = this.size;
      result = result * 31 + (int)(size ^ size >>> 32);
      result = result * 31 + (this.localPath != null ? this.localPath.hashCode() : 0);
      result = result * 31 + (this.uploadStatus != null ? this.uploadStatus.hashCode() : 0);
      result = result * 31 + (this.isHeader ? 1 : 0);
      return result;
   }

   @Override
   public String toString() {
      // Output is labelled TimelineItemDto and lists every field in declaration order.
      StringBuilder builder = new StringBuilder("TimelineItemDto(id=");
      builder.append(this.id);
      builder.append(", backendId=");
      builder.append(this.backendId);
      builder.append(", userId=");
      builder.append(this.userId);
      builder.append(", createdOrigAt=");
      builder.append(this.createdOrigAt);
      builder.append(", updatedAt=");
      builder.append(this.updatedAt);
      builder.append(", description=");
      builder.append(this.description);
      builder.append(", mediaType=");
      builder.append(this.mediaType);
      builder.append(", width=");
      builder.append(this.width);
      builder.append(", height=");
      builder.append(this.height);
      builder.append(", previewUrl=");
      builder.append(this.previewUrl);
      builder.append(", smallUrl=");
      builder.append(this.smallUrl);
      builder.append(", middleUrl=");
      builder.append(this.middleUrl);
      builder.append(", size=");
      builder.append(this.size);
      builder.append(", localPath=");
      builder.append(this.localPath);
      builder.append(", uploadStatus=");
      builder.append(this.uploadStatus);
      builder.append(", isHeader=");
      builder.append(this.isHeader);
      builder.append(")");
      return builder.toString();
   }
}
