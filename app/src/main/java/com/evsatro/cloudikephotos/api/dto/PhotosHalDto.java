/*
 * Reads only the upload link from a HAL-style response into two nested holders. Callers reach it
 * as getLinks().getUploadItem(), and each step can be null. equals and hashCode fall through each
 * level to Link.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Only the "_links" object is mapped, and of its links only "upload_item". Both levels default to
 * null through their no-arg constructors, so getLinks() and getUploadItem() can each return null.
 */
public final class PhotosHalDto {
   @SerializedName("_links")
   private final PhotosHalDto.PhotosHalLinks links;

   public PhotosHalDto(PhotosHalDto.PhotosHalLinks links) {
      this.links = links;
   }

   public PhotosHalDto() {
      this(null);
   }

   public final PhotosHalDto.PhotosHalLinks getLinks() {
      return this.links;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof PhotosHalDto) {
            PhotosHalDto that = (PhotosHalDto)other;
            // areEqual treats two null links as equal, so PhotosHalDto() equals
            // PhotosHalDto(null). A links holder whose uploadItem is null is still not equal to a
            // null holder.
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.links, that.links)) {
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
      PhotosHalDto.PhotosHalLinks links = this.links;
      int linksHash;
      if (links != null) {
         linksHash = links.hashCode();
      } else {
         linksHash = 0;
      }

      // A null links and a links holder with a null uploadItem both give 0 here, so these two
      // distinct values collide and only equals separates them.
      return linksHash;
   }

   @Override
   public String toString() {
      return "PhotosHalDto(links=" + this.links + ")";
   }

   /**
    * Equality and hash follow Link's own equals and hashCode. A null uploadItem hashes to 0.
    */
   public static final class PhotosHalLinks {
      /**
       * Unlike links in the outer class, this field is not final, though only the constructor here
       * assigns it.
       */
      @SerializedName("upload_item")
      private Link uploadItem;

      public PhotosHalLinks(Link uploadItem) {
         this.uploadItem = uploadItem;
      }

      public PhotosHalLinks() {
         this(null);
      }

      public final Link getUploadItem() {
         return this.uploadItem;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof PhotosHalDto.PhotosHalLinks) {
               PhotosHalDto.PhotosHalLinks that = (PhotosHalDto.PhotosHalLinks)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.uploadItem, that.uploadItem)) {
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
         Link uploadItem = this.uploadItem;
         int uploadItemHash;
         if (uploadItem != null) {
            uploadItemHash = uploadItem.hashCode();
         } else {
            uploadItemHash = 0;
         }

         return uploadItemHash;
      }

      @Override
      public String toString() {
         return "Links(uploadItem=" + this.uploadItem + ")";
      }
   }
}
