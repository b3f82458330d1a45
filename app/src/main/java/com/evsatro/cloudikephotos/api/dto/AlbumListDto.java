/*
 * Models the album list response, whose top-level "_embedded" object holds an "albums" array of
 * AlbumDto. Both levels have a no-argument constructor that fills in defaults, so a fresh outer
 * object holds an embedded wrapper whose list is empty. When Gson builds objects through such a
 * constructor, a key the JSON leaves out keeps that default. equals, hashCode and toString each
 * delegate to the single wrapped value.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class AlbumListDto {
    @SerializedName("_embedded")
    private final AlbumListEmbedded embedded;

    public AlbumListDto(AlbumListEmbedded embedded) {
        // Rejects a null argument by throwing. A field filled by reflection can still end up null,
        // which is why hashCode checks for it.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(embedded, "embedded");
        this.embedded = embedded;
    }

    public final AlbumListEmbedded getEmbedded() {
        return this.embedded;
    }

    // Default-argument constructor: bit 1 of mask selects the default value
    public AlbumListDto(AlbumListEmbedded embedded, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // With mask bit 1 set, the passed value is dropped and a new AlbumListEmbedded, built with
        // its own empty-list default, is stored instead.
        this((mask & 1) != 0 ? new AlbumListEmbedded(null, 1, null) : embedded);
    }

    public AlbumListDto() {
        this(null, 1, null);
    }

    @Override
    public boolean equals(Object o1) {
        if (this != o1) {
            if (o1 instanceof AlbumListDto) {
                AlbumListDto albumListDto = (AlbumListDto) o1;
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.embedded, (Object) albumListDto.embedded)) {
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
        AlbumListEmbedded albumListEmbedded = this.embedded;
        return albumListEmbedded != null ? albumListEmbedded.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AlbumListDto(embedded=" + this.embedded + ")";
    }

    /**
     * Holds the "albums" array as a list of AlbumDto, each compared and hashed through AlbumDto's
     * own equals and hashCode.
     */
    public static final class AlbumListEmbedded {
        @SerializedName("albums")
        private final List<AlbumDto> albums;

        public AlbumListEmbedded(List<AlbumDto> albums) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(albums, "albums");
            this.albums = albums;
        }

        public final List<AlbumDto> getAlbums() {
            return this.albums;
        }

        // Default-argument constructor: bit 1 of mask selects an empty list
        public AlbumListEmbedded(List<AlbumDto> albums, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            // Kotlin's emptyList returns a read-only list, so code that gets this default from
            // getAlbums must not add to it.
            this((mask & 1) != 0 ? kotlin.collections.CollectionsKt.emptyList() : albums);
        }

        public AlbumListEmbedded() {
            this(null, 1, null);
        }

        @Override
        public boolean equals(Object o1) {
            if (this != o1) {
                if (o1 instanceof AlbumListEmbedded) {
                    AlbumListEmbedded embedded = (AlbumListEmbedded) o1;
                    // List equality goes element by element and in order, using each AlbumDto's
                    // equals, so the same albums in another order are not equal.
                    if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.albums, (Object) embedded.albums)) {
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
            List<AlbumDto> list = this.albums;
            return list != null ? list.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Embedded(albums=" + this.albums + ")";
        }
    }
}
