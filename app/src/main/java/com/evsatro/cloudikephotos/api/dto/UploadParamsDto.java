/*
 * Builds the parameter set for an upload: file name, byte size, checksum and a nested metadata
 * block that holds the client record and optional location. Values are fixed by the constructor,
 * and the class has no getters, so the fields reach JSON through Gson's field mapping under the
 * SerializedName keys. equals and hashCode cover all four fields, and UploadMeta does the same for
 * its two.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class UploadParamsDto {

    @SerializedName("file_name")
    private final String fileName;
    @SerializedName("size")
    private final long size;
    @SerializedName("checksum")
    private final String checksum;
    @SerializedName("meta_data")
    private final UploadMeta meta;

    public UploadParamsDto(String fileName, long size, String checksum, UploadMeta meta) {
        // fileName, checksum and meta are all required here, unlike in ClientDataDto, where
        // checksum may be null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileName, "fileName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(checksum, "checksum");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(meta, "meta");
        this.fileName = fileName;
        this.size = size;
        this.checksum = checksum;
        this.meta = meta;
    }

    @Override
    public boolean equals(Object o1) {
        if (this != o1) {
            if (o1 instanceof UploadParamsDto) {
                UploadParamsDto uploadParamsDto = (UploadParamsDto) o1;
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.fileName, (Object) uploadParamsDto.fileName)) {
                    if (!(this.size == uploadParamsDto.size) || !kotlin.jvm.internal.Intrinsics.areEqual((Object) this.checksum, (Object) uploadParamsDto.checksum) || !kotlin.jvm.internal.Intrinsics.areEqual(this.meta, uploadParamsDto.meta)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String fileName = this.fileName;
        int hashCode = (fileName != null ? fileName.hashCode() : 0) * 31;
        long size = this.size;
        UploadMeta meta = this.meta;
        // Folds fileName, size, checksum and meta, in that order, with multiply-by-31.
        // Objects.hashCode gives 0 for a null checksum, although the constructor refuses one.
        return ((((hashCode + ((int) (size ^ (size >>> 32)))) * 31) + Objects.hashCode(this.checksum)) * 31) + (meta != null ? meta.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "UploadParamsDto(fileName=" + this.fileName + ", size=" + this.size + ", checksum=" + this.checksum + ", meta=" + this.meta + ")";
    }

    /**
     * Groups the "client_data" record with the "geo" block under the "meta_data" key.
     */
    public static final class UploadMeta {

        @SerializedName("client_data")
        private final ClientDataDto clientData;
        @SerializedName("geo")
        private final GeoDto geo;

        /**
         * clientData must be non-null, while geoDto may be null, for example when there is no
         * location.
         */
        public UploadMeta(ClientDataDto clientData, GeoDto geoDto) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientData, "clientData");
            this.clientData = clientData;
            this.geo = geoDto;
        }

        @Override
        public boolean equals(Object o1) {
            if (this != o1) {
                if (o1 instanceof UploadMeta) {
                    UploadMeta uploadMeta = (UploadMeta) o1;
                    if (kotlin.jvm.internal.Intrinsics.areEqual(this.clientData, uploadMeta.clientData) && kotlin.jvm.internal.Intrinsics.areEqual(this.geo, uploadMeta.geo)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            ClientDataDto clientDataDto = this.clientData;
            int i = 0;
            // clientData is folded first and geo added last, and a null geo contributes 0.
            int hashCode = (clientDataDto != null ? clientDataDto.hashCode() : 0) * 31;
            GeoDto geoDto = this.geo;
            if (geoDto != null) {
                i = geoDto.hashCode();
            }
            return hashCode + i;
        }

        @Override
        public String toString() {
            return "Meta(clientData=" + this.clientData + ", geo=" + this.geo + ")";
        }
    }
}
