/*
 * Request body for creating a storage object, serialized by Gson under snake_case keys. It carries
 * a multipart flag, the file name, size, checksum, client data and optional geo data. Every field
 * is final and set once in the constructor, which checks the three required references before
 * assigning anything. There are no getters, and equals, hashCode and toString cover all six
 * fields.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

public final class StorageObjCreateReq {
   @SerializedName("multipart_upload")
   private final boolean multipartUpload;
   @SerializedName("file_name")
   private final String fileName;
   @SerializedName("size")
   private final long size;
   @SerializedName("checksum")
   private final String checksum;
   @SerializedName("client_data")
   private final ClientDataDto clientData;
   @SerializedName("geo")
   private final GeoDto geo;

   /**
    * fileName, checksum and clientData are passed to kotlin.jvm.internal.Intrinsics.d, but geo is not. geo may
    * therefore be null, and it then hashes as 0.
    */
   public StorageObjCreateReq(boolean multipartUpload, String fileName, long size, String checksum, ClientDataDto clientData, GeoDto geo) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileName, "fileName");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(checksum, "checksum");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientData, "clientData");
      this.multipartUpload = multipartUpload;
      this.fileName = fileName;
      this.size = size;
      this.checksum = checksum;
      this.clientData = clientData;
      this.geo = geo;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof StorageObjCreateReq) {
            StorageObjCreateReq that = (StorageObjCreateReq)other;
            if (this.multipartUpload == that.multipartUpload && kotlin.jvm.internal.Intrinsics.areEqual(this.fileName, that.fileName) && this.size == that.size && kotlin.jvm.internal.Intrinsics.areEqual(this.checksum, that.checksum) && kotlin.jvm.internal.Intrinsics.areEqual(this.clientData, that.clientData) && kotlin.jvm.internal.Intrinsics.areEqual(this.geo, that.geo)) {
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
      // The boolean enters the chain as 1 or 0, so true alone contributes 31 before the file name
      // is added.
      int hash = (this.multipartUpload ? 1 : 0) * 31;
      String fileName = this.fileName;
      int fileNameHash;
      if (fileName != null) {
         fileNameHash = fileName.hashCode();
      } else {
         fileNameHash = 0;
      }

      hash = (hash + fileNameHash) * 31;
      long size = this.size;
      // size is folded by XORing its high and low 32 bits. A size from 0 up to 2^31 - 1 has zero
      // high bits and contributes itself; for example, 1024 adds 1024.
      hash = (hash + (int)(size ^ size >>> 32)) * 31;
      String checksum = this.checksum;
      int checksumHash;
      if (checksum != null) {
         checksumHash = checksum.hashCode();
      } else {
         checksumHash = 0;
      }

      hash = (hash + checksumHash) * 31;
      ClientDataDto clientData = this.clientData;
      int clientDataHash;
      if (clientData != null) {
         clientDataHash = clientData.hashCode();
      } else {
         clientDataHash = 0;
      }

      hash = (hash + clientDataHash) * 31;
      GeoDto geo = this.geo;
      int geoHash = 0;
      if (geo != null) {
         geoHash = geo.hashCode();
      }

      return hash + geoHash;
   }

   @Override
   public String toString() {
      return "StorageObjCreateReq(multipartUpload=" + this.multipartUpload + ", fileName=" + this.fileName + ", size=" + this.size + ", checksum=" + this.checksum + ", clientData=" + this.clientData + ", geo=" + this.geo + ")";
   }
}
