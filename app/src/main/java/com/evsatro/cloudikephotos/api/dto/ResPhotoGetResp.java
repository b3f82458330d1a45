/*
 * Reads a photo lookup response in which the media item is nested under backend_response and then
 * json, and is deserialized into a BackendItem. Callers reach it through
 * getBackendResponse().getMediaItem(), and either step returns null when its key was absent.
 * Equality, hashing and toString pass straight through each wrapper to the item.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

public final class ResPhotoGetResp {
   @SerializedName("backend_response")
   private ResPhotoGetResp.PhotoBackendResponse backendResponse;

   public final ResPhotoGetResp.PhotoBackendResponse getBackendResponse() {
      return this.backendResponse;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof ResPhotoGetResp) {
            ResPhotoGetResp that = (ResPhotoGetResp)other;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.backendResponse, that.backendResponse)) {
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
      ResPhotoGetResp.PhotoBackendResponse backendResponse = this.backendResponse;
      int backendResponseHash;
      if (backendResponse != null) {
         backendResponseHash = backendResponse.hashCode();
      } else {
         backendResponseHash = 0;
      }

      // A missing backend response hashes to 0, the same as a backend response whose item is
      // missing, yet the two are unequal because areEqual(null, non-null) is false.
      return backendResponseHash;
   }

   @Override
   public String toString() {
      return "ResPhotoGetResp(backendResponse=" + this.backendResponse + ")";
   }

   public static final class PhotoBackendResponse {
      /**
       * The JSON key "json" holds the item itself, so BackendItem's own equals and hashCode decide
       * this wrapper's.
       */
      @SerializedName("json")
      private BackendItem mediaItem;

      public final BackendItem getMediaItem() {
         return this.mediaItem;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof ResPhotoGetResp.PhotoBackendResponse) {
               ResPhotoGetResp.PhotoBackendResponse that = (ResPhotoGetResp.PhotoBackendResponse)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.mediaItem, that.mediaItem)) {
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
         BackendItem mediaItem = this.mediaItem;
         int mediaItemHash;
         if (mediaItem != null) {
            mediaItemHash = mediaItem.hashCode();
         } else {
            mediaItemHash = 0;
         }

         return mediaItemHash;
      }

      @Override
      public String toString() {
         return "BackendResponse(mediaItem=" + this.mediaItem + ")";
      }
   }
}
