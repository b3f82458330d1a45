/*
 * Parses the reply to a storage object creation: an id, a multipart flag, a file name, client data
 * and a _links block with self, part and commit links. Only id and links have getters, so callers
 * read the id and follow getLinks() to the self or commit link. The remaining fields matter only
 * to equals, hashCode and toString, and any field stays null or false when the JSON lacks it.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

public final class StorageObjCreateResp {
   @SerializedName("id")
   private String id;
   @SerializedName("multipart_upload")
   private boolean multipartUpload;
   @SerializedName("file_name")
   private String fileName;
   @SerializedName("client_data")
   private ClientDataDto clientData;
   @SerializedName("_links")
   private StorageObjCreateResp.StorageObjCreateLinks links;

   public final String getId() {
      return this.id;
   }

   public final StorageObjCreateResp.StorageObjCreateLinks getLinks() {
      return this.links;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof StorageObjCreateResp) {
            StorageObjCreateResp that = (StorageObjCreateResp)other;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.id, that.id) && this.multipartUpload == that.multipartUpload && kotlin.jvm.internal.Intrinsics.areEqual(this.fileName, that.fileName) && kotlin.jvm.internal.Intrinsics.areEqual(this.clientData, that.clientData) && kotlin.jvm.internal.Intrinsics.areEqual(this.links, that.links)) {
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

      int multipartHash = this.multipartUpload ? 1 : 0;

      String fileName = this.fileName;
      int fileNameHash;
      if (fileName != null) {
         fileNameHash = fileName.hashCode();
      } else {
         fileNameHash = 0;
      }

      ClientDataDto clientData = this.clientData;
      int clientDataHash;
      if (clientData != null) {
         clientDataHash = clientData.hashCode();
      } else {
         clientDataHash = 0;
      }

      StorageObjCreateResp.StorageObjCreateLinks links = this.links;
      if (links != null) {
         linksHash = links.hashCode();
      }

      // The expression is arranged differently from a plain chain but gives the same value as
      // hashing id, multipartUpload, fileName, clientData and links in turn. With multipartUpload
      // true and every other field null, it is 31 * 31 * 31 = 29791.
      return (((fileNameHash + (idHash * 31 + multipartHash) * 31) * 31 + clientDataHash) * 31 + linksHash);
   }

   @Override
   public String toString() {
      return "StorageObjCreateResp(id=" + this.id + ", multipartUpload=" + this.multipartUpload + ", fileName=" + this.fileName + ", clientData=" + this.clientData + ", links=" + this.links + ")";
   }

   /**
    * Holds the "self", "part" and "commit" links. Only self and commit have getters, but all three
    * take part in equals and hashCode.
    */
   public static final class StorageObjCreateLinks {
      @SerializedName("self")
      private Link self;
      @SerializedName("part")
      private Link part;
      @SerializedName("commit")
      private Link commit;

      /**
       * Returns the Link stored under "self", or null if the key was absent.
       */
      public final Link getSelf() {
         return this.self;
      }

      public final Link getCommit() {
         return this.commit;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof StorageObjCreateResp.StorageObjCreateLinks) {
               StorageObjCreateResp.StorageObjCreateLinks that = (StorageObjCreateResp.StorageObjCreateLinks)other;
               if (kotlin.jvm.internal.Intrinsics.areEqual(this.self, that.self) && kotlin.jvm.internal.Intrinsics.areEqual(this.part, that.part) && kotlin.jvm.internal.Intrinsics.areEqual(this.commit, that.commit)) {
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
         Link link = this.self;
         int partHash = 0;
         int selfHash;
         if (link != null) {
            selfHash = link.hashCode();
         } else {
            selfHash = 0;
         }

         // The local variable is reused for each link in turn. partHash and commitHash start at 0,
         // so a null link leaves its slot at 0; for example, a non-null self with hash h and two
         // null links give h * 961.
         link = this.part;
         if (link != null) {
            partHash = link.hashCode();
         }

         int commitHash = 0;
         link = this.commit;
         if (link != null) {
            commitHash = link.hashCode();
         }

         // For example, all three links null give 0.
         return (selfHash * 31 + partHash) * 31 + commitHash;
      }

      @Override
      public String toString() {
         return "Links(self=" + this.self + ", part=" + this.part + ")";
      }
   }
}
