/*
 * Holds the attributes of one media file as a value object: ids and path, type strings, pixel
 * size, coordinates, byte size, checksum and a bucket flag. Equality, hashing and toString all
 * cover the same twelve fields in declaration order, so two instances with matching field values
 * compare equal and hash alike. copy builds a fresh instance from explicit arguments. copy$default
 * lets a caller pass only some of them by choosing, field by field, between the argument and the
 * source entity according to a bit mask. Some fields have setters, so the hash of an instance
 * changes when one of them is called.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoAttrEntity {
   /**
    * Row key; it takes part in equals and hashCode like every other field, so two entities
    * differing only in autoId are unequal.
    */
   private long autoId;
   private long fileId;
   private String filePath;
   private String mediaType;
   private String mimeType;
   private int width;
   private int height;
   /**
    * Longitude and latitude are compared with Double.compare in equals and hashed via
    * doubleToLongBits, so NaN equals NaN and 0.0 differs from -0.0.
    */
   private double longitude;
   private double latitude;
   private long size;
   private String checksum;
   private boolean isBucketEnabled;

   public final long getAutoId() {
      return this.autoId;
   }

   public final void setAutoId(long autoId) {
      this.autoId = autoId;
   }

   public final long getFileId() {
      return this.fileId;
   }

   public final void setFileId(long fileId) {
      this.fileId = fileId;
   }

   public final void setFilePath(String filePath) {
      this.filePath = filePath;
   }

   public final String getFilePath() {
      return this.filePath;
   }

   public final String getMediaType() {
      return this.mediaType;
   }

   public final void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public final String getMimeType() {
      return this.mimeType;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final double getLongitude() {
      return this.longitude;
   }

   public final double getLatitude() {
      return this.latitude;
   }

   public final void setSize(long size) {
      this.size = size;
   }

   public final long getSize() {
      return this.size;
   }

   public final void setChecksum(String checksum) {
      this.checksum = checksum;
   }

   public final String getChecksum() {
      return this.checksum;
   }

   public final void setBucketEnabled(boolean isBucketEnabled) {
      this.isBucketEnabled = isBucketEnabled;
   }

   /** A file can be uploaded once its size and checksum are known. */
   public final boolean isUploadable() {
      // Both conditions must hold. Size 2048 with checksum "a1" returns true, while a size of 0, a
      // negative size, a null checksum or an empty one each returns false. The null test comes
      // first, so length() is never called on null.
      return this.size > 0 && this.checksum != null && this.checksum.length() > 0;
   }

   public final boolean isBucketEnabled() {
      return this.isBucketEnabled;
   }

   public PhotoAttrEntity(long autoId, long fileId, String filePath, String mediaType, String mimeType, int width, int height, double longitude, double latitude, long size, String checksum, boolean isBucketEnabled) {
      super();
      this.autoId = autoId;
      this.fileId = fileId;
      this.filePath = filePath;
      this.mediaType = mediaType;
      this.mimeType = mimeType;
      this.width = width;
      this.height = height;
      this.longitude = longitude;
      this.latitude = latitude;
      this.size = size;
      this.checksum = checksum;
      this.isBucketEnabled = isBucketEnabled;
   }

   // Copy with Kotlin default arguments: each bit set in mask keeps the source entity's value
   public static PhotoAttrEntity copy$default(PhotoAttrEntity entity, long autoId, long fileId, String filePath, String mediaType, String mimeType, int width, int height, double longitude, double latitude, long size, String checksum, boolean isBucketEnabled, int mask, Object marker) {
      // Bit n of mask selects parameter n in declaration order, from 1 for autoId up to 0x800 for
      // isBucketEnabled. For example, mask 0xBFF sets every bit but 0x400, so the result equals
      // the source except for its checksum, which comes from the argument.
      return entity.copy(
              (mask & 1) != 0 ? entity.autoId : autoId,
              (mask & 2) != 0 ? entity.fileId : fileId,
              (mask & 4) != 0 ? entity.filePath : filePath,
              (mask & 8) != 0 ? entity.mediaType : mediaType,
              (mask & 0x10) != 0 ? entity.mimeType : mimeType,
              (mask & 0x20) != 0 ? entity.width : width,
              (mask & 0x40) != 0 ? entity.height : height,
              (mask & 0x80) != 0 ? entity.longitude : longitude,
              (mask & 0x100) != 0 ? entity.latitude : latitude,
              (mask & 0x200) != 0 ? entity.size : size,
              (mask & 0x400) != 0 ? entity.checksum : checksum,
              (mask & 0x800) != 0 ? entity.isBucketEnabled : isBucketEnabled);
   }

   public final PhotoAttrEntity copy(long autoId, long fileId, String filePath, String mediaType, String mimeType, int width, int height, double longitude, double latitude, long size, String checksum, boolean isBucketEnabled) {
      return new PhotoAttrEntity(autoId, fileId, filePath, mediaType, mimeType, width, height, longitude, latitude, size, checksum, isBucketEnabled);
   }

   @Override
   public boolean equals(Object o) {
      // The identity shortcut comes first. Otherwise null or any non-PhotoAttrEntity gives false,
      // and Intrinsics.areEqual compares the strings null-safely, so two null paths count as
      // equal.
      if (this != o) {
         if (o instanceof PhotoAttrEntity) {
            PhotoAttrEntity other = (PhotoAttrEntity) o;
            if (this.autoId == other.autoId
                    && this.fileId == other.fileId
                    && Intrinsics.areEqual(this.filePath, other.filePath)
                    && Intrinsics.areEqual(this.mediaType, other.mediaType)
                    && Intrinsics.areEqual(this.mimeType, other.mimeType)
                    && this.width == other.width
                    && this.height == other.height
                    && Double.compare(this.longitude, other.longitude) == 0
                    && Double.compare(this.latitude, other.latitude) == 0
                    && this.size == other.size
                    && Intrinsics.areEqual(this.checksum, other.checksum)
                    && this.isBucketEnabled == other.isBucketEnabled) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Each long is folded into an int by xoring its high and low halves; e.g. autoId 0x100000001
      // gives 0x100000000, whose int cast is 0. Every field is then mixed in with factor 31, with
      // nulls and false contributing 0. Doubles go through doubleToLongBits, so the hash agrees
      // with the Double.compare test in equals.
      int result = (int) (this.autoId ^ (this.autoId >>> 32));
      result = result * 31 + (int) (this.fileId ^ (this.fileId >>> 32));
      result = result * 31 + (this.filePath != null ? this.filePath.hashCode() : 0);
      result = result * 31 + (this.mediaType != null ? this.mediaType.hashCode() : 0);
      result = result * 31 + (this.mimeType != null ? this.mimeType.hashCode() : 0);
      result = result * 31 + this.width;
      result = result * 31 + this.height;
      long longitudeBits = Double.doubleToLongBits(this.longitude);
      result = result * 31 + (int) (longitudeBits ^ (longitudeBits >>> 32));
      long latitudeBits = Double.doubleToLongBits(this.latitude);
      result = result * 31 + (int) (latitudeBits ^ (latitudeBits >>> 32));
      result = result * 31 + (int) (this.size ^ (this.size >>> 32));
      result = result * 31 + (this.checksum != null ? this.checksum.hashCode() : 0);
      result = result * 31 + (this.isBucketEnabled ? 1 : 0);
      return result;
   }

   @Override
   public String toString() {
      return "PhotoAttrEntity(autoId=" + this.autoId + ", fileId=" + this.fileId + ", filePath=" + this.filePath
              + ", mediaType=" + this.mediaType + ", mimeType=" + this.mimeType + ", width=" + this.width
              + ", height=" + this.height + ", longitude=" + this.longitude + ", latitude=" + this.latitude
              + ", size=" + this.size + ", checksum=" + this.checksum + ", isBucketEnabled=" + this.isBucketEnabled + ")";
   }

   /**
    * Declared alongside the String field mediaType, which is a plain String and not this enum;
    * nothing in this class reads or writes a constant of it.
    */
   public static enum MediaType {
      PHOTO,
      VIDEO;
   }
}
