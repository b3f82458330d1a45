/*
 * Holds one photo record: an attrId, a backend id, server and client timestamps, image URLs, an
 * upload status string, and header and deletion flags. A full constructor assigns all nineteen
 * fields. A second constructor substitutes defaults for fields whose mask bit is set, and
 * copy$default chooses per field between the source entity and its argument; both end in the full
 * constructor. equals, hashCode and toString cover all nineteen fields in declaration order.
 * Upload status is kept as the name of an UploadStatus2 constant inside a String, not as the enum
 * itself.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PhotoMasterEntity {
   /**
    * autoId has a setter and takes part in hashCode, so assigning it after the entity was put into
    * a hash-based collection changes its hash.
    */
   private long autoId;
   private long attrId;
   private String backendId;
   /**
    * userId, createdAt and updatedAt, like clientCreatedAt and clientModifiedAt, are boxed Longs
    * that may be null. createdOrigAt, by contrast, is primitive and defaults to 0.
    */
   private Long userId;
   private Long createdAt;
   private Long updatedAt;
   private long createdOrigAt;
   private String description;
   private String previewUrl;
   private String thumbSmallUrl;
   private String thumbMiddleUrl;
   private Long clientCreatedAt;
   private Long clientModifiedAt;
   /**
    * The defaulting constructor sets this to true, making it the only boolean whose default is not
    * false.
    */
   private boolean backendIsExist;
   /**
    * Holds an UploadStatus2 name as text. The defaulting constructor writes
    * UploadStatus2.PENDING.name(), which is "PENDING", and equals compares the field as a plain
    * string, case included.
    */
   private String uploadStatus;
   /**
    * isHeader, headerDate and headerIsExist default to false, null and false, and they have
    * getters only, so they change only through construction or copy.
    */
   private boolean isHeader;
   private String headerDate;
   private boolean headerIsExist;
   /**
    * Set through setDeleted and defaulting to false. It takes part in equals, so marking an entity
    * deleted makes it unequal to a copy taken before.
    */
   private boolean isDeleted;

   public final long getAutoId() {
      return this.autoId;
   }

   public final void setAutoId(long autoId) {
      this.autoId = autoId;
   }

   public final long getAttrId() {
      return this.attrId;
   }

   public final void setAttrId(long attrId) {
      this.attrId = attrId;
   }

   public final String getBackendId() {
      return this.backendId;
   }

   public final Long getUserId() {
      return this.userId;
   }

   public final Long getCreatedAt() {
      return this.createdAt;
   }

   public final Long getUpdatedAt() {
      return this.updatedAt;
   }

   public final void setCreatedOrigAt(long createdOrigAt) {
      this.createdOrigAt = createdOrigAt;
   }

   public final long getCreatedOrigAt() {
      return this.createdOrigAt;
   }

   public final String getDescription() {
      return this.description;
   }

   public final String getPreviewUrl() {
      return this.previewUrl;
   }

   public final String getThumbSmallUrl() {
      return this.thumbSmallUrl;
   }

   public final String getThumbMiddleUrl() {
      return this.thumbMiddleUrl;
   }

   public final Long getClientCreatedAt() {
      return this.clientCreatedAt;
   }

   public final Long getClientModifiedAt() {
      return this.clientModifiedAt;
   }

   public final boolean isBackendIsExist() {
      return this.backendIsExist;
   }

   public final void setUploadStatus(String uploadStatus) {
      this.uploadStatus = uploadStatus;
   }

   public final String getUploadStatus() {
      return this.uploadStatus;
   }

   public final boolean isHeader() {
      return this.isHeader;
   }

   public final String getHeaderDate() {
      return this.headerDate;
   }

   public final boolean isHeaderIsExist() {
      return this.headerIsExist;
   }

   public final void setDeleted(boolean isDeleted) {
      this.isDeleted = isDeleted;
   }

   public final boolean isDeleted() {
      return this.isDeleted;
   }

   /**
    * Stores each argument as given, with no null or range checks; every other construction path in
    * this file ends here.
    */
   public PhotoMasterEntity(long autoId, long attrId, String backendId, Long userId, Long createdAt, Long updatedAt, long createdOrigAt, String description, String previewUrl, String thumbSmallUrl, String thumbMiddleUrl, Long clientCreatedAt, Long clientModifiedAt, boolean backendIsExist, String uploadStatus, boolean isHeader, String headerDate, boolean headerIsExist, boolean isDeleted) {
      super();
      this.autoId = autoId;
      this.attrId = attrId;
      this.backendId = backendId;
      this.userId = userId;
      this.createdAt = createdAt;
      this.updatedAt = updatedAt;
      this.createdOrigAt = createdOrigAt;
      this.description = description;
      this.previewUrl = previewUrl;
      this.thumbSmallUrl = thumbSmallUrl;
      this.thumbMiddleUrl = thumbMiddleUrl;
      this.clientCreatedAt = clientCreatedAt;
      this.clientModifiedAt = clientModifiedAt;
      this.backendIsExist = backendIsExist;
      this.uploadStatus = uploadStatus;
      this.isHeader = isHeader;
      this.headerDate = headerDate;
      this.headerIsExist = headerIsExist;
      this.isDeleted = isDeleted;
   }

   // Kotlin default arguments: each bit set in mask replaces the argument with its default value
   public PhotoMasterEntity(long autoId, long attrId, String backendId, Long userId, Long createdAt, Long updatedAt, long createdOrigAt, String description, String previewUrl, String thumbSmallUrl, String thumbMiddleUrl, Long clientCreatedAt, Long clientModifiedAt, boolean backendIsExist, String uploadStatus, boolean isHeader, String headerDate, boolean headerIsExist, boolean isDeleted, int mask, DefaultConstructorMarker marker) {
      // Bits 1 and 2 are never tested, so autoId and attrId always come from the arguments, while
      // every other set bit swaps its argument for a default. For example, mask 0x7FFFC keeps only
      // those two ids and yields null strings and Longs, createdOrigAt 0, backendIsExist true,
      // uploadStatus "PENDING" and false for the remaining flags.
      this(autoId,
              attrId,
              (mask & 4) != 0 ? null : backendId,
              (mask & 8) != 0 ? null : userId,
              (mask & 0x10) != 0 ? null : createdAt,
              (mask & 0x20) != 0 ? null : updatedAt,
              (mask & 0x40) != 0 ? 0L : createdOrigAt,
              (mask & 0x80) != 0 ? null : description,
              (mask & 0x100) != 0 ? null : previewUrl,
              (mask & 0x200) != 0 ? null : thumbSmallUrl,
              (mask & 0x400) != 0 ? null : thumbMiddleUrl,
              (mask & 0x800) != 0 ? null : clientCreatedAt,
              (mask & 0x1000) != 0 ? null : clientModifiedAt,
              (mask & 0x2000) != 0 ? true : backendIsExist,
              (mask & 0x4000) != 0 ? UploadStatus2.PENDING.name() : uploadStatus,
              (mask & 0x8000) != 0 ? false : isHeader,
              (mask & 0x10000) != 0 ? null : headerDate,
              (mask & 0x20000) != 0 ? false : headerIsExist,
              (mask & 0x40000) != 0 ? false : isDeleted);
   }

   // Copy with Kotlin default arguments: each bit set in mask keeps the source entity's value
   public static PhotoMasterEntity copy$default(PhotoMasterEntity entity, long autoId, long attrId, String backendId, Long userId, Long createdAt, Long updatedAt, long createdOrigAt, String description, String previewUrl, String thumbSmallUrl, String thumbMiddleUrl, Long clientCreatedAt, Long clientModifiedAt, boolean backendIsExist, String uploadStatus, boolean isHeader, String headerDate, boolean headerIsExist, boolean isDeleted, int mask, Object marker) {
      // Unlike the defaulting constructor, a set bit here takes the value from the source entity,
      // and bits 1 and 2 are honoured too. With mask 0x7BFFF only bit 0x4000 is clear, so the copy
      // differs from the source only in the uploadStatus argument, e.g. "DONE".
      return entity.copy(
              (mask & 1) != 0 ? entity.autoId : autoId,
              (mask & 2) != 0 ? entity.attrId : attrId,
              (mask & 4) != 0 ? entity.backendId : backendId,
              (mask & 8) != 0 ? entity.userId : userId,
              (mask & 0x10) != 0 ? entity.createdAt : createdAt,
              (mask & 0x20) != 0 ? entity.updatedAt : updatedAt,
              (mask & 0x40) != 0 ? entity.createdOrigAt : createdOrigAt,
              (mask & 0x80) != 0 ? entity.description : description,
              (mask & 0x100) != 0 ? entity.previewUrl : previewUrl,
              (mask & 0x200) != 0 ? entity.thumbSmallUrl : thumbSmallUrl,
              (mask & 0x400) != 0 ? entity.thumbMiddleUrl : thumbMiddleUrl,
              (mask & 0x800) != 0 ? entity.clientCreatedAt : clientCreatedAt,
              (mask & 0x1000) != 0 ? entity.clientModifiedAt : clientModifiedAt,
              (mask & 0x2000) != 0 ? entity.backendIsExist : backendIsExist,
              (mask & 0x4000) != 0 ? entity.uploadStatus : uploadStatus,
              (mask & 0x8000) != 0 ? entity.isHeader : isHeader,
              (mask & 0x10000) != 0 ? entity.headerDate : headerDate,
              (mask & 0x20000) != 0 ? entity.headerIsExist : headerIsExist,
              (mask & 0x40000) != 0 ? entity.isDeleted : isDeleted);
   }

   /**
    * Returns a new instance and leaves this one untouched; reference fields point to the same
    * objects as the arguments.
    */
   public final PhotoMasterEntity copy(long autoId, long attrId, String backendId, Long userId, Long createdAt, Long updatedAt, long createdOrigAt, String description, String previewUrl, String thumbSmallUrl, String thumbMiddleUrl, Long clientCreatedAt, Long clientModifiedAt, boolean backendIsExist, String uploadStatus, boolean isHeader, String headerDate, boolean headerIsExist, boolean isDeleted) {
      return new PhotoMasterEntity(autoId, attrId, backendId, userId, createdAt, updatedAt, createdOrigAt, description, previewUrl, thumbSmallUrl, thumbMiddleUrl, clientCreatedAt, clientModifiedAt, backendIsExist, uploadStatus, isHeader, headerDate, headerIsExist, isDeleted);
   }

   @Override
   public boolean equals(Object o) {
      // Checks identity first, then type, which also rejects null. Boxed Longs and strings go
      // through Intrinsics.areEqual, so null equals null but never equals a value; primitives use
      // ==.
      if (this != o) {
         if (o instanceof PhotoMasterEntity) {
            PhotoMasterEntity other = (PhotoMasterEntity) o;
            if (this.autoId == other.autoId
                    && this.attrId == other.attrId
                    && Intrinsics.areEqual(this.backendId, other.backendId)
                    && Intrinsics.areEqual(this.userId, other.userId)
                    && Intrinsics.areEqual(this.createdAt, other.createdAt)
                    && Intrinsics.areEqual(this.updatedAt, other.updatedAt)
                    && this.createdOrigAt == other.createdOrigAt
                    && Intrinsics.areEqual(this.description, other.description)
                    && Intrinsics.areEqual(this.previewUrl, other.previewUrl)
                    && Intrinsics.areEqual(this.thumbSmallUrl, other.thumbSmallUrl)
                    && Intrinsics.areEqual(this.thumbMiddleUrl, other.thumbMiddleUrl)
                    && Intrinsics.areEqual(this.clientCreatedAt, other.clientCreatedAt)
                    && Intrinsics.areEqual(this.clientModifiedAt, other.clientModifiedAt)
                    && this.backendIsExist == other.backendIsExist
                    && Intrinsics.areEqual(this.uploadStatus, other.uploadStatus)
                    && this.isHeader == other.isHeader
                    && Intrinsics.areEqual(this.headerDate, other.headerDate)
                    && this.headerIsExist == other.headerIsExist
                    && this.isDeleted == other.isDeleted) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Mixes all nineteen fields with factor 31, in the same order as equals. Longs are folded by
      // xoring their high and low 32 bits, boxed Longs use Long.hashCode, nulls add 0 and booleans
      // add 1 or 0. For example, autoId 1 with every other field zero, null or false gives 31^18
      // overflowed into an int.
      int result = (int) (this.autoId ^ (this.autoId >>> 32));
      result = result * 31 + (int) (this.attrId ^ (this.attrId >>> 32));
      result = result * 31 + (this.backendId != null ? this.backendId.hashCode() : 0);
      result = result * 31 + (this.userId != null ? this.userId.hashCode() : 0);
      result = result * 31 + (this.createdAt != null ? this.createdAt.hashCode() : 0);
      result = result * 31 + (this.updatedAt != null ? this.updatedAt.hashCode() : 0);
      result = result * 31 + (int) (this.createdOrigAt ^ (this.createdOrigAt >>> 32));
      result = result * 31 + (this.description != null ? this.description.hashCode() : 0);
      result = result * 31 + (this.previewUrl != null ? this.previewUrl.hashCode() : 0);
      result = result * 31 + (this.thumbSmallUrl != null ? this.thumbSmallUrl.hashCode() : 0);
      result = result * 31 + (this.thumbMiddleUrl != null ? this.thumbMiddleUrl.hashCode() : 0);
      result = result * 31 + (this.clientCreatedAt != null ? this.clientCreatedAt.hashCode() : 0);
      result = result * 31 + (this.clientModifiedAt != null ? this.clientModifiedAt.hashCode() : 0);
      result = result * 31 + (this.backendIsExist ? 1 : 0);
      result = result * 31 + (this.uploadStatus != null ? this.uploadStatus.hashCode() : 0);
      result = result * 31 + (this.isHeader ? 1 : 0);
      result = result * 31 + (this.headerDate != null ? this.headerDate.hashCode() : 0);
      result = result * 31 + (this.headerIsExist ? 1 : 0);
      result = result * 31 + (this.isDeleted ? 1 : 0);
      return result;
   }

   @Override
   public String toString() {
      // Lists every field with its current value, URLs and description included, in declaration
      // order.
      return "PhotoMasterEntity(autoId=" + this.autoId + ", attrId=" + this.attrId + ", backendId=" + this.backendId
              + ", userId=" + this.userId + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt
              + ", createdOrigAt=" + this.createdOrigAt + ", description=" + this.description
              + ", previewUrl=" + this.previewUrl + ", thumbSmallUrl=" + this.thumbSmallUrl
              + ", thumbMiddleUrl=" + this.thumbMiddleUrl + ", clientCreatedAt=" + this.clientCreatedAt
              + ", clientModifiedAt=" + this.clientModifiedAt + ", backendIsExist=" + this.backendIsExist
              + ", uploadStatus=" + this.uploadStatus + ", isHeader=" + this.isHeader + ", headerDate=" + this.headerDate
              + ", headerIsExist=" + this.headerIsExist + ", isDeleted=" + this.isDeleted + ")";
   }

   /**
    * Only PENDING is referenced in this file, and only through name(). Renaming a constant changes
    * the text stored in uploadStatus, while reordering the constants has no effect here.
    */
   public static enum UploadStatus2 {
      PENDING,
      UPLOADING,
      INTERRUPTED,
      CONFIRMING,
      DONE,
      ERROR,
      PERMANENT_ERROR;
   }
}
