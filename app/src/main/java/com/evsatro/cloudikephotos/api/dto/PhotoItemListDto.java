/*
 * Gson-mapped wrapper for a list of BackendItem values kept under "_embedded" and then "items".
 * Both no-arg constructors chain into the checking constructors with non-null defaults, so an
 * instance built with no arguments holds an embedded wrapper with an empty item list. equals and
 * hashCode delegate down the chain, so two such wrappers compare by their item lists alone.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Unlike the operations wrapper, the no-arg constructor here puts a fresh PhotoItemListEmbedded in
 * place. A missing "_embedded" key therefore still leaves embedded non-null.
 */
public final class PhotoItemListDto {
   @SerializedName("_embedded")
   private final PhotoItemListDto.PhotoItemListEmbedded embedded;

   /**
    * Every instance built in code passes through this constructor, including the one made by the
    * no-arg form.
    */
   public PhotoItemListDto(PhotoItemListDto.PhotoItemListEmbedded embedded) {
      // Rejects a null argument by throwing before the field is set. Gson writes fields directly
      // after construction, so this check does not cover values it reads, and hashCode still
      // handles a null embedded.
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(embedded, "embedded");
      this.embedded = embedded;
   }

   public PhotoItemListDto() {
      this(new PhotoItemListDto.PhotoItemListEmbedded());
   }

   public final PhotoItemListDto.PhotoItemListEmbedded getEmbedded() {
      return this.embedded;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof PhotoItemListDto) {
            PhotoItemListDto that = (PhotoItemListDto)other;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.embedded, that.embedded)) {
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
      PhotoItemListDto.PhotoItemListEmbedded embedded = this.embedded;
      int embeddedHash;
      if (embedded != null) {
         embeddedHash = embedded.hashCode();
      } else {
         embeddedHash = 0;
      }

      // Passes the inner hash through unchanged. For a default instance the items list is empty,
      // and an empty list hashes to 1, so the result is 1; a null embedded gives 0.
      return embeddedHash;
   }

   @Override
   public String toString() {
      return "PhotoItemListDto(embedded=" + this.embedded + ")";
   }

   public static final class PhotoItemListEmbedded {
      @SerializedName("items")
      private final List<BackendItem> items;

      public PhotoItemListEmbedded(List<BackendItem> items) {
         kotlin.jvm.internal.Intrinsics.checkNotNullParameter(items, "items");
         this.items = items;
      }

      /**
       * Gson uses this no-arg constructor, so the value handed on here stays in items when the
       * "items" key is absent.
       */
      public PhotoItemListEmbedded() {
         // Kotlin's emptyList() is an immutable empty list, so callers cannot add to the default
         // items, and it equals any other empty List.
         this(kotlin.collections.CollectionsKt.emptyList());
      }

      public final List<BackendItem> getItems() {
         return this.items;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof PhotoItemListDto.PhotoItemListEmbedded) {
               PhotoItemListDto.PhotoItemListEmbedded that = (PhotoItemListDto.PhotoItemListEmbedded)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.items, that.items)) {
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
         List<BackendItem> items = this.items;
         int itemsHash;
         if (items != null) {
            itemsHash = items.hashCode();
         } else {
            itemsHash = 0;
         }

         return itemsHash;
      }

      @Override
      public String toString() {
         return "Embedded(items=" + this.items + ")";
      }
   }
}
