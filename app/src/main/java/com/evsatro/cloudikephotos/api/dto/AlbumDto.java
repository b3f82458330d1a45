/*
 * Holds one album as Gson reads it from JSON: each field is filled by reflection under the key in
 * its SerializedName annotation, and the class exposes the values only through read-only getters,
 * with no setters or constructor of its own. Two nested types carry the album's "_embedded" cover
 * item and its "_links" shared link. equals, hashCode and toString cover all twelve fields, and
 * strings and nested objects are compared with null-safe equality, so two albums parsed from
 * identical JSON compare equal and hash alike.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class AlbumDto {

    @SerializedName("id")
    private String id;
    /**
     * Both timestamps are kept as the raw long values read from "created" and "updated"; no unit
     * conversion happens in this class.
     */
    @SerializedName("created")
    private long createdAt;
    @SerializedName("updated")
    private long updatedAt;
    @SerializedName("description")
    private String description;
    @SerializedName("type")
    private String type;
    /**
     * A primitive field like this stays 0 when the JSON has no such key, so 0 cannot be told apart
     * from an absent count.
     */
    @SerializedName("items_count")
    private int itemsCount;
    @SerializedName("first_photo_created")
    private long firstPhotoCreatedAt;
    @SerializedName("last_photo_created")
    private long lastPhotoCreatedAt;
    @SerializedName("shared_hash")
    private String sharedHash;
    @SerializedName("shared_edit")
    private boolean sharedEdit;
    /**
     * Null when the response carries no "_embedded" object, so anything reading getEmbedded must
     * handle null before asking for the cover.
     */
    @SerializedName("_embedded")
    private AlbumEmbedded embedded;
    @SerializedName("_links")
    private AlbumLinks links;

    public final String getId() {
        return this.id;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getType() {
        return this.type;
    }

    public final int getItemsCount() {
        return this.itemsCount;
    }

    public final long getFirstPhotoCreatedAt() {
        return this.firstPhotoCreatedAt;
    }

    public final long getLastPhotoCreatedAt() {
        return this.lastPhotoCreatedAt;
    }

    public final String getSharedHash() {
        return this.sharedHash;
    }

    public final boolean isSharedEdit() {
        return this.sharedEdit;
    }

    public final AlbumEmbedded getEmbedded() {
        return this.embedded;
    }

    public final AlbumLinks getLinks() {
        return this.links;
    }

    @Override
    public boolean equals(Object o1) {
        // Checks identity first and then type. After that it compares each field in declaration
        // order and returns false at the first mismatch, and Intrinsics.areEqual treats two nulls
        // as equal.
        if (this != o1) {
            if (o1 instanceof AlbumDto) {
                AlbumDto albumDto = (AlbumDto) o1;
                if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.id, (Object) albumDto.id)) {
                    if (this.createdAt == albumDto.createdAt) {
                        if (this.updatedAt == albumDto.updatedAt && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.description, (Object) albumDto.description) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.type, (Object) albumDto.type)) {
                            if (this.itemsCount == albumDto.itemsCount) {
                                if (this.firstPhotoCreatedAt == albumDto.firstPhotoCreatedAt) {
                                    if (this.lastPhotoCreatedAt == albumDto.lastPhotoCreatedAt && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.sharedHash, (Object) albumDto.sharedHash)) {
                                        // The negated test covers the last three fields at once:
                                        // any difference in sharedEdit, embedded or links gives
                                        // false.
                                        if (!(this.sharedEdit == albumDto.sharedEdit) || !kotlin.jvm.internal.Intrinsics.areEqual(this.embedded, albumDto.embedded) || !kotlin.jvm.internal.Intrinsics.areEqual(this.links, albumDto.links)) {
                                            return false;
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, in the same order, with the multiply-by-31
        // scheme, so equal albums always hash equally; a null reference contributes 0.
        String id = this.id;
        int i = 0;
        // Objects.hashCode boxes createdAt into a Long, whose hash is the same (int)(v ^ (v >>>
        // 32)) fold written out for the other long fields, so every long is hashed the same way.
        int hashCode = (((id != null ? id.hashCode() : 0) * 31) + Objects.hashCode(this.createdAt)) * 31;
        long updatedAt = this.updatedAt;
        // Example of the long fold: updatedAt = 4294967298 has 1 in its high half and 2 in its low
        // half, so it adds 1 ^ 2 = 3 before the next multiply by 31.
        int hashCode2 = (((hashCode + ((int) (updatedAt ^ (updatedAt >>> 32)))) * 31) + Objects.hashCode(this.description)) * 31;
        String type = this.type;
        int hashCode3 = (((hashCode2 + (type != null ? type.hashCode() : 0)) * 31) + this.itemsCount) * 31;
        long firstPhotoCreatedAt = this.firstPhotoCreatedAt;
        int hashCode4 = (hashCode3 + ((int) (firstPhotoCreatedAt ^ (firstPhotoCreatedAt >>> 32)))) * 31;
        long lastPhotoCreatedAt = this.lastPhotoCreatedAt;
        int hashCode5 = (((hashCode4 + ((int) (lastPhotoCreatedAt ^ (lastPhotoCreatedAt >>> 32)))) * 31) + Objects.hashCode(this.sharedHash)) * 31;
        boolean sharedEdit = this.sharedEdit;
        if (sharedEdit) {
            sharedEdit = true;
        }

        AlbumEmbedded embedded = this.embedded;
        // sharedEdit adds 1 when true and 0 when false, then the cover holder's hash follows.
        int hashCode6 = (((hashCode5 + (sharedEdit ? 1 : 0)) * 31) + (embedded != null ? embedded.hashCode() : 0)) * 31;
        AlbumLinks album = this.links;

        if (album != null) {
            i = album.hashCode();
        }
        return hashCode6 + i;
    }

    @Override
    public String toString() {
        // The sharedEdit value is printed under the label isSharedForEdit, so log searches must
        // use that label.
        return "AlbumDto(id=" + this.id + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ", description=" + this.description + ", type=" + this.type + ", itemsCount=" + this.itemsCount + ", firstPhotoCreatedAt=" + this.firstPhotoCreatedAt + ", lastPhotoCreatedAt=" + this.lastPhotoCreatedAt + ", sharedHash=" + this.sharedHash + ", isSharedForEdit=" + this.sharedEdit + ", embedded=" + this.embedded + ", links=" + this.links + ")";
    }

    /**
     * Holds the album's cover as a BackendItem read from the "cover_item" key. Equality and hash
     * depend on that one item alone, and a null cover hashes to 0.
     */
    public static final class AlbumEmbedded {

        @SerializedName("cover_item")
        private BackendItem cover;

        public final BackendItem getCover() {
            return this.cover;
        }

        @Override
        public boolean equals(Object o1) {
            if (this != o1) {
                if (o1 instanceof AlbumEmbedded) {
                    AlbumEmbedded embedded = (AlbumEmbedded) o1;
                    if (kotlin.jvm.internal.Intrinsics.areEqual(this.cover, embedded.cover)) {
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
            BackendItem backendItem = this.cover;
            return backendItem != null ? backendItem.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Embedded(cover=" + this.cover + ")";
        }
    }

    /**
     * Wraps the album's "shared_link" entry in a final field that is set only by a constructor,
     * with null as the default.
     */
    public static final class AlbumLinks {
        @SerializedName("shared_link")
        private final Link shared;

        public AlbumLinks(Link shared) {
            this.shared = shared;
        }

        public final Link getShared() {
            return this.shared;
        }

        // Default-argument constructor: bit 1 of mask selects the default value
        public AlbumLinks(Link shared, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            // When bit 1 of mask is set, the passed link is ignored and null is stored; the
            // no-argument constructor passes mask 1 and so always gets a null link.
            this((mask & 1) != 0 ? null : shared);
        }

        public AlbumLinks() {
            this(null, 1, null);
        }

        @Override
        public boolean equals(Object o1) {
            if (this != o1) {
                if (o1 instanceof AlbumLinks) {
                    AlbumLinks links = (AlbumLinks) o1;
                    if (kotlin.jvm.internal.Intrinsics.areEqual(this.shared, links.shared)) {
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
            Link link = this.shared;
            return link != null ? link.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Links(shared=" + this.shared + ")";
        }
    }
}
