/*
 * Models the response listing one album's photos: the top-level "_embedded" object holds an
 * "items" array that is read as BackendItem objects. Each level has a no-argument constructor that
 * supplies defaults, an embedded wrapper for the outer class and an empty list for the inner one,
 * so a key missing from the JSON leaves an empty list rather than null when Gson uses those
 * constructors. equals, hashCode and toString each delegate to the one wrapped value.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class AlbumPhotoListDto {
    @SerializedName("_embedded")
    private final AlbumPhotoListEmbedded embedded;

    public AlbumPhotoListDto(AlbumPhotoListEmbedded embedded) {
        // Throws on a null argument. Reflection can still leave the field null, which hashCode
        // allows for.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(embedded, "embedded");
        this.embedded = embedded;
    }

    public final AlbumPhotoListEmbedded getEmbedded() {
        return this.embedded;
    }

    // Default-argument constructor: bit 1 of mask selects the default value
    public AlbumPhotoListDto(AlbumPhotoListEmbedded embedded, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // With bit 1 of mask set, the passed value is ignored and a new AlbumPhotoListEmbedded
        // holding an empty list is used.
        this((mask & 1) != 0 ? new AlbumPhotoListEmbedded(null, 1, null) : embedded);
    }

    public AlbumPhotoListDto() {
        this(null, 1, null);
    }

    @Override
    public boolean equals(Object o1) {
        if (this != o1) {
            if (o1 instanceof AlbumPhotoListDto) {
                AlbumPhotoListDto albumPhotoListDto = (AlbumPhotoListDto) o1;
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.embedded, (Object) albumPhotoListDto.embedded)) {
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
        AlbumPhotoListEmbedded albumPhotoListEmbedded = this.embedded;
        return albumPhotoListEmbedded != null ? albumPhotoListEmbedded.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AlbumPhotoListDto(embedded=" + this.embedded + ")";
    }

    public static final class AlbumPhotoListEmbedded {

        /**
         * The JSON key is "items" even though the field is called photos; only the annotation
         * decides which array is read.
         */
        @SerializedName("items")
        private final List<BackendItem> photos;


        public AlbumPhotoListEmbedded(List<BackendItem> photos) {
            // A null list is refused here. The mask constructor turns the "no value" case into an
            // empty list instead.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(photos, "photos");
            this.photos = photos;
        }

        public final List<BackendItem> getPhotos() {
            return this.photos;
        }

        // Default-argument constructor: bit 1 of mask selects an empty list
        public AlbumPhotoListEmbedded(List<BackendItem> photos, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            // Kotlin's emptyList is read-only, so callers of getPhotos must not add to this
            // default.
            this((mask & 1) != 0 ? kotlin.collections.CollectionsKt.emptyList() : photos);
        }

        public AlbumPhotoListEmbedded() {
            this(null, 1, null);
        }

        @Override
        public boolean equals(Object o1) {
            if (this != o1) {
                if (o1 instanceof AlbumPhotoListEmbedded) {
                    AlbumPhotoListEmbedded embedded = (AlbumPhotoListEmbedded) o1;
                    // The two lists are equal only if they hold equal BackendItems in the same
                    // order.
                    if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.photos, (Object) embedded.photos)) {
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
            List<BackendItem> list = this.photos;
            return list != null ? list.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Embedded(photos=" + this.photos + ")";
        }
    }
}
