/*
 * Groups a photo's master record, its attribute record and an optional upload record. photo and
 * attr are required and fixed; upload may be null and can be replaced later through setUpload, the
 * only field here that changes after construction. equals and hashCode include upload, so
 * replacing it changes both.
 */
package com.evsatro.cloudikephotos.core.data.combined;

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoWithAttrAndUpload {
   private final PhotoMasterEntity photo;
   private final PhotoAttrEntity attr;
   /**
    * Nullable and reassignable through setUpload, unlike the two records above it.
    */
   private UploadEntity upload;

   public PhotoWithAttrAndUpload(PhotoMasterEntity photo, PhotoAttrEntity attr, UploadEntity upload) {
      Intrinsics.checkNotNullParameter(photo, "photo");
      Intrinsics.checkNotNullParameter(attr, "attr");
      this.photo = photo;
      this.attr = attr;
      this.upload = upload;
   }

   public final PhotoMasterEntity getPhoto() {
      return this.photo;
   }

   public final PhotoAttrEntity getAttr() {
      return this.attr;
   }

   /**
    * Changing upload changes hashCode and equals, so an instance must not be mutated while it is a
    * key in a HashMap or a member of a HashSet, or lookups will miss it.
    */
   public final void setUpload(UploadEntity upload) {
      this.upload = upload;
   }

   public final UploadEntity getUpload() {
      return this.upload;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (this != other) {
         same: {
            if (other instanceof PhotoWithAttrAndUpload) {
               PhotoWithAttrAndUpload that = (PhotoWithAttrAndUpload)other;
               if (Intrinsics.areEqual(this.photo, that.photo) && Intrinsics.areEqual(this.attr, that.attr) && Intrinsics.areEqual(this.upload, that.upload)) {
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
      int uploadHash = 0;
      int result;
      if (photo != null) {
         result = photo.hashCode();
      } else {
         result = 0;
      }

      result *= 31;
      PhotoAttrEntity attr = this.attr;
      int attrHash;
      if (attr != null) {
         attrHash = attr.hashCode();
      } else {
         attrHash = 0;
      }

      // The three hashes chain as ((photoHash*31 + attrHash)*31 + uploadHash), with a null upload
      // adding 0.
      result = (result + attrHash) * 31;
      UploadEntity upload = this.upload;
      if (upload != null) {
         uploadHash = upload.hashCode();
      }

      return result + uploadHash;
   }

   @Override
   public String toString() {
      // Output is labelled PhotoWithAttrAndUploadDto and prints upload as null when none is
      // attached.
      StringBuilder builder = new StringBuilder("PhotoWithAttrAndUploadDto(photo=");
      builder.append(this.photo);
      builder.append(", attr=");
      builder.append(this.attr);
      builder.append(", upload=");
      builder.append(this.upload);
      builder.append(")");
      return builder.toString();
   }
}
