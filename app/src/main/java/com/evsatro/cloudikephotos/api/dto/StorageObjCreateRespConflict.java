/*
 * Holds three Gson-filled fields and declares no constructor of its own, so any missing key stays
 * null. code and description have no getters and show up only in equals, hashCode and toString.
 * Equality and hashing go down by value through the detail to BackendItem.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Error-style body with a code, a description and a detail holding a BackendItem. The item is
 * reached through getDetail().getItem(), and either step can return null.
 */
public final class StorageObjCreateRespConflict {
   @SerializedName("code")
   private String code;
   @SerializedName("description")
   private String description;
   @SerializedName("detail")
   private StorageObjCreateRespConflict.StorageObjConflictDetail detail;

   public final StorageObjCreateRespConflict.StorageObjConflictDetail getDetail() {
      return this.detail;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof StorageObjCreateRespConflict) {
            StorageObjCreateRespConflict that = (StorageObjCreateRespConflict)other;
            // description takes part in equality, so two replies with the same code and detail but
            // different wording are not equal.
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.code, that.code) && kotlin.jvm.internal.Intrinsics.areEqual(this.description, that.description) && kotlin.jvm.internal.Intrinsics.areEqual(this.detail, that.detail)) {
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
      // One local, text, is reused for code and then for description, and each null string
      // contributes 0.
      String text = this.code;
      int detailHash = 0;
      int codeHash;
      if (text != null) {
         codeHash = text.hashCode();
      } else {
         codeHash = 0;
      }

      text = this.description;
      int descriptionHash;
      if (text != null) {
         descriptionHash = text.hashCode();
      } else {
         descriptionHash = 0;
      }

      // A detail whose item is null hashes to 0, the same as no detail at all. For example, code
      // and description null with an empty detail give (0*31+0)*31+0 = 0, and only equals tells
      // the two apart.
      StorageObjCreateRespConflict.StorageObjConflictDetail detail = this.detail;
      if (detail != null) {
         detailHash = detail.hashCode();
      }

      // The fields combine in declaration order, and all three null give 0.
      return (codeHash * 31 + descriptionHash) * 31 + detailHash;
   }

   @Override
   public String toString() {
      return "StorageObjCreateRespConflict(code=" + this.code + ", description=" + this.description + ", detail=" + this.detail + ")";
   }

   /**
    * Equality and hash are those of the single item field, so two details are equal exactly when
    * their BackendItem values are, or when both are null.
    */
   public static final class StorageObjConflictDetail {
      @SerializedName("item")
      private BackendItem item;

      public final BackendItem getItem() {
         return this.item;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof StorageObjCreateRespConflict.StorageObjConflictDetail) {
               StorageObjCreateRespConflict.StorageObjConflictDetail that = (StorageObjCreateRespConflict.StorageObjConflictDetail)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.item, that.item)) {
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
         BackendItem item = this.item;
         int itemHash;
         if (item != null) {
            itemHash = item.hashCode();
         } else {
            itemHash = 0;
         }

         return itemHash;
      }

      @Override
      public String toString() {
         // The label says mediaItem, although both the field and the JSON key are item.
         return "Detail(mediaItem=" + this.item + ")";
      }
   }
}
