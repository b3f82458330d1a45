/*
 * Parses the description of one upload part. It holds an id, an upload_link with a url, a method,
 * headers and parameters, and a _links block with a self link. Callers reach the data through
 * getUploadLink() and then read its url, method and headers; the id, the self link and the
 * parameters map have no getters and only feed equals, hashCode and toString. Each nested class
 * compares by value over all its fields, where null fields equal each other and hash to 0.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public final class StorageObjPartGetResp {
   @SerializedName("id")
   private String id;
   @SerializedName("upload_link")
   private StorageObjPartGetResp.StorageObjUploadLink uploadLink;
   @SerializedName("_links")
   private StorageObjPartGetResp.StorageObjPartLinks links;

   public final StorageObjPartGetResp.StorageObjUploadLink getUploadLink() {
      return this.uploadLink;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof StorageObjPartGetResp) {
            StorageObjPartGetResp that = (StorageObjPartGetResp)other;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.id, that.id) && kotlin.jvm.internal.Intrinsics.areEqual(this.uploadLink, that.uploadLink) && kotlin.jvm.internal.Intrinsics.areEqual(this.links, that.links)) {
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
      String id = this.id;
      int linksHash = 0;
      int idHash;
      if (id != null) {
         idHash = id.hashCode();
      } else {
         idHash = 0;
      }

      StorageObjPartGetResp.StorageObjUploadLink uploadLink = this.uploadLink;
      int uploadLinkHash;
      if (uploadLink != null) {
         uploadLinkHash = uploadLink.hashCode();
      } else {
         uploadLinkHash = 0;
      }

      StorageObjPartGetResp.StorageObjPartLinks links = this.links;
      if (links != null) {
         linksHash = links.hashCode();
      }

      // With only uploadLink set, the result is (0 * 31 + u) * 31 + 0, which is its hash u times
      // 31.
      return (idHash * 31 + uploadLinkHash) * 31 + linksHash;
   }

   @Override
   public String toString() {
      return "StorageObjPartGetResp(id=" + this.id + ", uploadLink=" + this.uploadLink + ", links=" + this.links + ")";
   }

   /**
    * Wraps the single "self" Link, and equality and the hash depend on it alone.
    */
   public static final class StorageObjPartLinks {
      @SerializedName("self")
      private Link self;

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof StorageObjPartGetResp.StorageObjPartLinks) {
               StorageObjPartGetResp.StorageObjPartLinks that = (StorageObjPartGetResp.StorageObjPartLinks)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.self, that.self)) {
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
         Link self = this.self;
         int selfHash;
         if (self != null) {
            selfHash = self.hashCode();
         } else {
            selfHash = 0;
         }

         return selfHash;
      }

      @Override
      public String toString() {
         return "Links(self=" + this.self + ")";
      }
   }

   /**
    * Describes the request a client makes for this part: a target url, a method name, a header map
    * and a parameter map, each taken as-is from JSON.
    */
   public static final class StorageObjUploadLink {
      @SerializedName("url")
      private String url;
      @SerializedName("method")
      private String method;
      /**
       * Declared as HashMap rather than Map, so Gson builds a HashMap when it fills the field.
       */
      @SerializedName("headers")
      private HashMap<String, String> headers;
      @SerializedName("parameters")
      private HashMap<String, String> parameters;

      public final String getUrl() {
         return this.url;
      }

      public final String getMethod() {
         return this.method;
      }

      /**
       * Returns the stored map itself, so a caller that changes it also changes this object's
       * equals and hashCode results.
       */
      public final HashMap<String, String> getHeaders() {
         return this.headers;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof StorageObjPartGetResp.StorageObjUploadLink) {
               StorageObjPartGetResp.StorageObjUploadLink that = (StorageObjPartGetResp.StorageObjUploadLink)other;
               // HashMap equality compares entries regardless of order, so the order of header or
               // parameter keys in the JSON does not affect the result.
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.url, that.url) && kotlin.jvm.internal.Intrinsics.areEqual(this.method, that.method) && kotlin.jvm.internal.Intrinsics.areEqual(this.headers, that.headers) && kotlin.jvm.internal.Intrinsics.areEqual(this.parameters, that.parameters)) {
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
         String text = this.url;
         int parametersHash = 0;
         int urlHash;
         if (text != null) {
            urlHash = text.hashCode();
         } else {
            urlHash = 0;
         }

         text = this.method;
         int methodHash;
         if (text != null) {
            methodHash = text.hashCode();
         } else {
            methodHash = 0;
         }

         HashMap<String, String> map = this.headers;
         int headersHash;
         if (map != null) {
            headersHash = map.hashCode();
         } else {
            headersHash = 0;
         }

         map = this.parameters;
         if (map != null) {
            parametersHash = map.hashCode();
         }

         // Gives the same value as the usual chain over url, method, headers and parameters. For
         // example, with only method set, the result is methodHash * 31 * 31 = methodHash * 961.
         return ((methodHash + urlHash * 31) * 31 + headersHash) * 31 + parametersHash;
      }

      @Override
      public String toString() {
         return "UploadLink(url=" + this.url + ", method=" + this.method + ", headers=" + this.headers + ", parameters=" + this.parameters + ")";
      }
   }
}
