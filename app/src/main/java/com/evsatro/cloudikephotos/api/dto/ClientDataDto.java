/*
 * Carries a file's client-side record: a device reference, creation and modification times, and an
 * optional checksum. All four are final, set once through a constructor and serialized under their
 * SerializedName keys. deviceReference must be non-null, while checksum may be null, and the
 * shorter constructors leave it null. equals and hashCode compare all four fields.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

public final class ClientDataDto {

    @SerializedName("device_reference")
    private final String deviceReference;
    @SerializedName("created")
    private final long createdAt;
    @SerializedName("modified")
    private final long modifiedAt;
    @SerializedName("checksum")
    private final String checksum;

    public ClientDataDto(String deviceReference, long createdAt, long modifiedAt, String checksum) {
        // Only deviceReference is checked for null, so checksum is the one field that may
        // legitimately be null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(deviceReference, "deviceReference");
        this.deviceReference = deviceReference;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.checksum = checksum;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final long getModifiedAt() {
        return this.modifiedAt;
    }

    // Default-argument constructor: bit 4 of mask leaves the checksum null
    public ClientDataDto(String deviceReference, long createdAt, long modifiedAt) {
        this(deviceReference, createdAt, modifiedAt, null);
    }

    public ClientDataDto(String deviceReference, long createdAt, long modifiedAt, String checksum, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Only the bit with value 8 is tested: when it is set, the passed checksum is replaced
        // with null, and no other bit changes anything.
        this(deviceReference, createdAt, modifiedAt, (mask & 8) != 0 ? null : checksum);

    }

    public final String getChecksum() {
        return this.checksum;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ClientDataDto) {
                ClientDataDto clientDataDto = (ClientDataDto) obj;
                return kotlin.jvm.internal.Intrinsics.areEqual((Object) this.deviceReference, (Object) clientDataDto.deviceReference) && this.createdAt == clientDataDto.createdAt && this.modifiedAt == clientDataDto.modifiedAt && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.checksum, (Object) clientDataDto.checksum);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String deviceReference = this.deviceReference;

        long createdAt = this.createdAt;
        long modifiedAt = this.modifiedAt;

        String checksum = this.checksum;
        // Fold order is deviceReference, createdAt, modifiedAt, checksum, each step multiplied by
        // 31. For example, createdAt = 4294967298 adds (1 ^ 2) = 3, because its high half is 1 and
        // its low half is 2.
        return ((((((deviceReference != null ? deviceReference.hashCode() : 0) * 31) + ((int) (createdAt ^ (createdAt >>> 32)))) * 31) + ((int) (modifiedAt ^ (modifiedAt >>> 32)))) * 31) + (checksum != null ? checksum.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ClientDataDto(deviceReference=" + this.deviceReference + ", createdAt=" + this.createdAt + ", modifiedAt=" + this.modifiedAt + ", checksum=" + this.checksum + ")";
    }
}
