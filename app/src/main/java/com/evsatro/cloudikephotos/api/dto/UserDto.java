/*
 * Models a user account record with sixteen fields that Gson maps to JSON keys, with Kotlin-style
 * value behaviour. Construction runs one way: the no-arg constructor passes an all-ones mask to
 * the default-argument constructor, which swaps each masked argument for an empty string, 0 or
 * false and then calls the primary constructor, where the five strings are checked before any
 * field is set. copy$default picks, field by field, either the receiver's value or the argument
 * and hands the result to copy, which builds a new instance. toUserItem in UserDtoKt reads every
 * field back through the getters.
 */
package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

public final class UserDto {

    /**
     * Every field is final, but Gson fills fields by reflection after the no-arg constructor runs.
     * A key present in the JSON replaces the default, and a missing key keeps it; e.g. with no
     * deleted key, deletedAt stays 0.
     */
    @SerializedName("id")
    private final long id;
    @SerializedName("name")
    private final String name;
    @SerializedName("role")
    private final String role;
    @SerializedName("created")
    private final long createdAt;
    @SerializedName("updated")
    private final long updatedAt;
    @SerializedName("lang")
    private final String language;
    @SerializedName("timezone")
    private final String timeZone;
    @SerializedName("region")
    private final String region;
    /**
     * A primitive boolean, so an absent is_active reads as false and cannot be told apart from an
     * explicit false.
     */
    @SerializedName("is_active")
    private final boolean isActive;
    @SerializedName("last_login")
    private final long lastLoginAt;
    @SerializedName("last_activity")
    private final long lastActivityAt;
    /**
     * Both deletion fields are primitive longs, so absent keys leave 0; nothing in this class
     * treats 0 as a special value.
     */
    @SerializedName("deleted")
    private final long deletedAt;
    @SerializedName("content_deleted")
    private final long contentDeletedAt;
    @SerializedName("tenant_id")
    private final long tenantId;
    @SerializedName("quota_size")
    private final long quotaSize;
    @SerializedName("storage_size")
    private final long storageSize;

    /**
     * The five String fields go through k.d; every numeric and boolean field is stored as given.
     */
    public UserDto(long id, String name, String role, long createdAt, long updatedAt, String language, String timeZone, String region, boolean isActive, long lastLoginAt, long lastActivityAt, long deletedAt, long contentDeletedAt, long tenantId, long quotaSize, long storageSize) {
        // The checks run before any assignment, so a null string throws before any field is
        // written and no half-built object escapes. The default-argument constructor puts empty
        // strings in place of masked strings, which is why the all-masked path gets through these
        // checks.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(role, "role");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(language, "language");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(region, "region");
        this.id = id;
        this.name = name;
        this.role = role;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.language = language;
        this.timeZone = timeZone;
        this.region = region;
        this.isActive = isActive;
        this.lastLoginAt = lastLoginAt;
        this.lastActivityAt = lastActivityAt;
        this.deletedAt = deletedAt;
        this.contentDeletedAt = contentDeletedAt;
        this.tenantId = tenantId;
        this.quotaSize = quotaSize;
        this.storageSize = storageSize;
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getRole() {
        return this.role;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getTimeZone() {
        return this.timeZone;
    }

    public final String getRegion() {
        return this.region;
    }

    /**
     * The getter is named isActive, matching the field, not getIsActive. toUserItem calls it by
     * this name, so renaming either side breaks that call.
     */
    public final boolean isActive() {
        return this.isActive;
    }

    public final long getLastLoginAt() {
        return this.lastLoginAt;
    }

    public final long getLastActivityAt() {
        return this.lastActivityAt;
    }

    public final long getDeletedAt() {
        return this.deletedAt;
    }

    public final long getContentDeletedAt() {
        return this.contentDeletedAt;
    }

    public final long getTenantId() {
        return this.tenantId;
    }

    public final long getQuotaSize() {
        return this.quotaSize;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default
    public UserDto(long id, String name, String role, long createdAt, long updatedAt, String language, String timeZone, String region, boolean isActive, long lastLoginAt, long lastActivityAt, long deletedAt, long contentDeletedAt, long tenantId, long quotaSize, long storageSize, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Mask bits follow parameter order: 1 is id, 2 name, 4 role, and so on up to 32768 for
        // storageSize. E.g. mask 6 replaces name and role with "" and keeps every other argument.
        this((mask & 1) != 0 ? 0L : id, (mask & 2) != 0 ? "" : name, (mask & 4) != 0 ? "" : role, (mask & 8) != 0 ? 0L : createdAt, (mask & 16) != 0 ? 0L : updatedAt, (mask & 32) != 0 ? "" : language, (mask & 64) != 0 ? "" : timeZone, (mask & 128) != 0 ? "" : region, (mask & 256) != 0 ? false : isActive, (mask & 512) != 0 ? 0L : lastLoginAt, (mask & 1024) != 0 ? 0L : lastActivityAt, (mask & 2048) != 0 ? 0L : deletedAt, (mask & 4096) != 0 ? 0L : contentDeletedAt, (mask & 8192) != 0 ? 0L : tenantId, (mask & 16384) != 0 ? 0L : quotaSize, (mask & 32768) == 0 ? storageSize : 0L);
    }

    public final long getStorageSize() {
        return this.storageSize;
    }

    /**
     * Gson calls a no-arg constructor when one exists, so JSON keys missing from a response keep
     * the defaults set here.
     */
    public UserDto() {
        // 65535 sets all 16 bits, so every argument is replaced: strings become "", numbers 0 and
        // isActive false. The nulls and zeros written here never reach the fields.
        this(0, null, null, 0, 0, null, null, null, false, 0, 0, 0, 0, 0, 0, 0, 65535, null);
    }

    // Each set bit in mask keeps the current value of the matching field
    public static UserDto copy$default(UserDto userDto, long id, String name, String role, long createdAt, long updatedAt, String language, String timeZone, String region, boolean isActive, long lastLoginAt, long lastActivityAt, long deletedAt, long contentDeletedAt, long tenantId, long quotaSize, long storageSize, int mask, Object obj) {
        // E.g. mask 32767 (all bits but 32768) keeps every current field and takes only the
        // storageSize argument; mask 0 takes every argument as passed.
        return userDto.copy((mask & 1) != 0 ? userDto.id : id, (mask & 2) != 0 ? userDto.name : name, (mask & 4) != 0 ? userDto.role : role, (mask & 8) != 0 ? userDto.createdAt : createdAt, (mask & 16) != 0 ? userDto.updatedAt : updatedAt, (mask & 32) != 0 ? userDto.language : language, (mask & 64) != 0 ? userDto.timeZone : timeZone, (mask & 128) != 0 ? userDto.region : region, (mask & 256) != 0 ? userDto.isActive : isActive, (mask & 512) != 0 ? userDto.lastLoginAt : lastLoginAt, (mask & 1024) != 0 ? userDto.lastActivityAt : lastActivityAt, (mask & 2048) != 0 ? userDto.deletedAt : deletedAt, (mask & 4096) != 0 ? userDto.contentDeletedAt : contentDeletedAt, (mask & 8192) != 0 ? userDto.tenantId : tenantId, (mask & 16384) != 0 ? userDto.quotaSize : quotaSize, (mask & 32768) != 0 ? userDto.storageSize : storageSize);
    }

    /**
     * Returns a new instance and leaves the receiver unchanged, since all fields are final. The
     * strings go through the same k.d calls as in the constructor.
     */
    public final UserDto copy(long id, String name, String role, long createdAt, long updatedAt, String language, String timeZone, String region, boolean isActive, long lastLoginAt, long lastActivityAt, long deletedAt, long contentDeletedAt, long tenantId, long quotaSize, long storageSize) {
        // copy$default fills a masked string from the receiver, so a null reaches these checks
        // only when a caller passes null with that bit clear, or when Gson set the receiver's
        // field to null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(role, "role");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(language, "language");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(region, "region");
        // Passes all sixteen values positionally, in declaration order, through the primary
        // constructor, so the new instance gets the same checks. Two long arguments swapped here
        // would still compile.
        return new UserDto(id, name, role, createdAt, updatedAt, language, timeZone, region, isActive, lastLoginAt, lastActivityAt, deletedAt, contentDeletedAt, tenantId, quotaSize, storageSize);
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference returns true at once and skips the sixteen comparisons.
        if (this != obj) {
            if (obj instanceof UserDto) {
                UserDto userDto = (UserDto) obj;
                // Compares every field by value, so two snapshots of one user that differ only in
                // lastActivityAt are unequal.
                return this.id == userDto.id && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.name, (Object) userDto.name) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.role, (Object) userDto.role) && this.createdAt == userDto.createdAt && this.updatedAt == userDto.updatedAt && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.language, (Object) userDto.language) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.timeZone, (Object) userDto.timeZone) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.region, (Object) userDto.region) && this.isActive == userDto.isActive && this.lastLoginAt == userDto.lastLoginAt && this.lastActivityAt == userDto.lastActivityAt && this.deletedAt == userDto.deletedAt && this.contentDeletedAt == userDto.contentDeletedAt && this.tenantId == userDto.tenantId && this.quotaSize == userDto.quotaSize && this.storageSize == userDto.storageSize;
            }
            // Reached for null and for any other class, since instanceof is false for null, so no
            // NullPointerException can occur.
            return false;
        }
        return true;
    }

    /**
     * Covers the same 16 fields as equals, in declaration order, as hash*31 + field. Longs fold as
     * v ^ (v >>> 32), a null string adds 0, and isActive adds 1 or 0. Keep both methods on the
     * same field list.
     */
    @Override
    public int hashCode() {
        long id = this.id;
        String name = this.name;
        // E.g. id 1 and name null: 1 folds to 1, giving (1*31 + 0)*31 = 961.
        int hashCode = ((((int) (id ^ (id >>> 32))) * 31) + (name != null ? name.hashCode() : 0)) * 31;
        String role = this.role;

        long createdAt = this.createdAt;
        long updatedAt = this.updatedAt;

        String language = this.language;
        String timeZone = this.timeZone;
        String region = this.region;

        // This sum ends after adding language and does not multiply by 31; the next statement
        // applies that factor before it adds timeZone.
        int hashCode2 = ((((((hashCode + (role != null ? role.hashCode() : 0)) * 31) + ((int) (createdAt ^ (createdAt >>> 32)))) * 31) + ((int) (updatedAt ^ (updatedAt >>> 32)))) * 31) + (language != null ? language.hashCode() : 0);
        // i stays 0 when region is null, the same amount a null string adds elsewhere.
        int i = 0;
        int hashCode3 = ((hashCode2 * 31) + (timeZone != null ? timeZone.hashCode() : 0)) * 31;
        // Gson writes fields by reflection and skips the constructor checks, so these null guards
        // stop a JSON null in a string field from throwing here.
        if (region != null) {
            i = region.hashCode();
        }
        // i2 already carries the *31 for the next field, so isActive is added to it directly.
        int i2 = (hashCode3 + i) * 31;
        boolean isActive = this.isActive;
        if (isActive) {
            isActive = true;
        }

        long lastLoginAt = this.lastLoginAt;
        long lastActivityAt = this.lastActivityAt;
        long deletedAt = this.deletedAt;
        long contentDeletedAt = this.contentDeletedAt;
        long tenantId = this.tenantId;
        long quotaSize = this.quotaSize;
        long storageSize = this.storageSize;

        // Each long folds its high and low halves together, so some distinct values collide. -1
        // has all 64 bits set, and -1 ^ (-1 >>> 32) keeps only the high half, which the int cast
        // drops, so -1 adds 0 just as 0 does. Overflow in the int sums wraps silently, and
        // hashCode allows that.
        return ((((((((((((((i2 + (isActive ? 1 : 0)) * 31) + ((int) (lastLoginAt ^ (lastLoginAt >>> 32)))) * 31) + ((int) (lastActivityAt ^ (lastActivityAt >>> 32)))) * 31) + ((int) (deletedAt ^ (deletedAt >>> 32)))) * 31) + ((int) (contentDeletedAt ^ (contentDeletedAt >>> 32)))) * 31) + ((int) (tenantId ^ (tenantId >>> 32)))) * 31) + ((int) (quotaSize ^ (quotaSize >>> 32)))) * 31) + ((int) (storageSize ^ (storageSize >>> 32)));
    }

    @Override
    public String toString() {
        // The labels are the Java field names, not the JSON keys, e.g. createdAt rather than
        // created and language rather than lang, so this text does not match the JSON form.
        return "UserDto(id=" + this.id + ", name=" + this.name + ", role=" + this.role + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ", language=" + this.language + ", timeZone=" + this.timeZone + ", region=" + this.region + ", isActive=" + this.isActive + ", lastLoginAt=" + this.lastLoginAt + ", lastActivityAt=" + this.lastActivityAt + ", deletedAt=" + this.deletedAt + ", contentDeletedAt=" + this.contentDeletedAt + ", tenantId=" + this.tenantId + ", quotaSize=" + this.quotaSize + ", storageSize=" + this.storageSize + ")";
    }
}
