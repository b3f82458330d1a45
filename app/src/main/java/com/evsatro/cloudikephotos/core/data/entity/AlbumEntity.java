/*
 * Holds one album's data in fourteen fields that are read through getters and are not changed
 * after construction, since the class has no setters. The main constructor rejects a null id or
 * type through Intrinsics.checkNotNullParameter and stores the rest as given. The mask constructor
 * fills chosen arguments with defaults before delegating, and the no-argument constructor uses it
 * with every bit set. equals, hashCode and toString all cover the same fourteen fields in
 * declaration order.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AlbumEntity {
  private String id;
  private String coverId;
  private long createdAt;
  private long updatedAt;
  private String description;
  /**
   * Stored as its own value. Nothing in this class derives it from description, so callers must
   * supply both.
   */
  private String descriptionLower;
  private String type;
  private int photoCount;
  private long firstPhotoCreatedAt;
  private long lastPhotoCreatedAt;
  private String sharedHash;
  private boolean isSharedForEdit;
  private String sharedLink;
  /**
   * Defaults to true when its mask bit 8192 is set, unlike isSharedForEdit, which defaults to
   * false.
   */
  private boolean isExist;
  
  public final String getId() {
    return this.id;
  }
  
  public final String getCoverId() {
    return this.coverId;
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
  
  public final String getDescriptionLower() {
    return this.descriptionLower;
  }
  
  public final String getType() {
    return this.type;
  }
  
  public final int getPhotoCount() {
    return this.photoCount;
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
  
  public final boolean isSharedForEdit() {
    return this.isSharedForEdit;
  }
  
  public final String getSharedLink() {
    return this.sharedLink;
  }
  
  public final boolean isExist() {
    return this.isExist;
  }
  
  /**
   * Only id and type are passed to Intrinsics.d. The other String fields can be null, and the no-argument
   * constructor leaves coverId, description, descriptionLower, sharedHash and sharedLink null.
   */
  public AlbumEntity(String id, String coverId, long createdAt, long updatedAt, String description, String descriptionLower, String type, int photoCount, long firstPhotoCreatedAt, long lastPhotoCreatedAt, String sharedHash, boolean isSharedForEdit, String sharedLink, boolean isExist) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(type, "type");
    this.id = id;
    this.coverId = coverId;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.description = description;
    this.descriptionLower = descriptionLower;
    this.type = type;
    this.photoCount = photoCount;
    this.firstPhotoCreatedAt = firstPhotoCreatedAt;
    this.lastPhotoCreatedAt = lastPhotoCreatedAt;
    this.sharedHash = sharedHash;
    this.isSharedForEdit = isSharedForEdit;
    this.sharedLink = sharedLink;
    this.isExist = isExist;
  }
  
  // Replaces each argument whose bit is set in mask with its default value.
  public AlbumEntity(String id, String coverId, long createdAt, long updatedAt, String description, String descriptionLower, String type, int photoCount, long firstPhotoCreatedAt, long lastPhotoCreatedAt, String sharedHash, boolean isSharedForEdit, String sharedLink, boolean isExist, int mask, DefaultConstructorMarker defaultConstructorMarker) {
    // Bit n stands for the n-th parameter counted from zero: id is 1, type is 64 and isExist is
    // 8192. For example, mask 65 (1 + 64) turns id and type into empty strings and keeps every
    // other argument, so a caller may pass null for both without failing the null check.
    this((mask & 1) != 0 ? "" : id, (mask & 2) != 0 ? null : coverId, (mask & 4) != 0 ? 0L : createdAt,
        (mask & 8) != 0 ? 0L : updatedAt, (mask & 16) != 0 ? null : description,
        (mask & 32) != 0 ? null : descriptionLower, (mask & 64) != 0 ? "" : type,
        (mask & 128) != 0 ? 0 : photoCount, (mask & 256) != 0 ? 0L : firstPhotoCreatedAt,
        (mask & 512) != 0 ? 0L : lastPhotoCreatedAt, (mask & 1024) != 0 ? null : sharedHash,
        (mask & 2048) != 0 ? false : isSharedForEdit, (mask & 4096) != 0 ? null : sharedLink,
        (mask & 8192) != 0 ? true : isExist);
  }
  
  public AlbumEntity() {
    // 16383 is 2^14 - 1, so all fourteen bits are set and every argument passed here is replaced.
    // id and type become "", the other strings stay null, numbers become 0, isSharedForEdit
    // becomes false and isExist becomes true.
    this(null, null, 0L, 0L, null, null, null, 0, 0L, 0L, null, false, null, false, 16383, null);
  }
  
  @Override
  public boolean equals(Object o) {
    // Identity is checked first. Otherwise reference fields go through Intrinsics.a and primitives are
    // compared with ==.
    if(this != o) {
      if(o instanceof AlbumEntity) {
        AlbumEntity other = (AlbumEntity)o;
        // The conditions stop at the first mismatch. Two strings that are both null count as equal
        // through Intrinsics.areEqual.
        if(Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.coverId, other.coverId) && this.createdAt == other.createdAt && this.updatedAt == other.updatedAt && Intrinsics.areEqual(this.description, other.description) && Intrinsics.areEqual(this.descriptionLower, other.descriptionLower) && Intrinsics.areEqual(this.type, other.type) && this.photoCount == other.photoCount && this.firstPhotoCreatedAt == other.firstPhotoCreatedAt && this.lastPhotoCreatedAt == other.lastPhotoCreatedAt && Intrinsics.areEqual(this.sharedHash, other.sharedHash) && this.isSharedForEdit == other.isSharedForEdit && Intrinsics.areEqual(this.sharedLink, other.sharedLink) && this.isExist == other.isExist) {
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
    // Builds a 31-based fold: each step adds one field's hash and multiplies by 31, with a null
    // string counting as 0.
    int result = (this.id != null ? this.id.hashCode() : 0) * 31;
    result = (result + (this.coverId != null ? this.coverId.hashCode() : 0)) * 31;
    // A long is folded to an int by XORing its high half into its low half. For example,
    // 4294967301 (2^32 + 5) gives 4294967301 ^ 1 = 2^32 + 4, which truncates to 4.
    result = (result + (int)(this.createdAt ^ this.createdAt >>> 32)) * 31;
    result = (result + (int)(this.updatedAt ^ this.updatedAt >>> 32)) * 31;
    result = (result + (this.description != null ? this.description.hashCode() : 0)) * 31;
    result = (result + (this.descriptionLower != null ? this.descriptionLower.hashCode() : 0)) * 31;
    result = (result + (this.type != null ? this.type.hashCode() : 0)) * 31;
    result = (result + this.photoCount) * 31;
    result = (result + (int)(this.firstPhotoCreatedAt ^ this.firstPhotoCreatedAt >>> 32)) * 31;
    result = (result + (int)(this.lastPhotoCreatedAt ^ this.lastPhotoCreatedAt >>> 32)) * 31;
    result = (result + (this.sharedHash != null ? this.sharedHash.hashCode() : 0)) * 31;
    // Booleans add 1 for true and 0 for false.
    result = (result + (this.isSharedForEdit ? 1 : 0)) * 31;
    result = (result + (this.sharedLink != null ? this.sharedLink.hashCode() : 0)) * 31;
    // The last field is added without a final multiply.
    return result + (this.isExist ? 1 : 0);
  }
  
  @Override
  public String toString() {
    // Null fields are appended as the text null, so the output does not throw on a missing
    // description, hash or link.
    StringBuilder builder = new StringBuilder();
    builder.append("AlbumEntity(id=");
    builder.append(this.id);
    builder.append(", coverId=");
    builder.append(this.coverId);
    builder.append(", createdAt=");
    builder.append(this.createdAt);
    builder.append(", updatedAt=");
    builder.append(this.updatedAt);
    builder.append(", description=");
    builder.append(this.description);
    builder.append(", descriptionLower=");
    builder.append(this.descriptionLower);
    builder.append(", type=");
    builder.append(this.type);
    builder.append(", photoCount=");
    builder.append(this.photoCount);
    builder.append(", firstPhotoCreatedAt=");
    builder.append(this.firstPhotoCreatedAt);
    builder.append(", lastPhotoCreatedAt=");
    builder.append(this.lastPhotoCreatedAt);
    builder.append(", sharedHash=");
    builder.append(this.sharedHash);
    builder.append(", isSharedForEdit=");
    builder.append(this.isSharedForEdit);
    builder.append(", sharedLink=");
    builder.append(this.sharedLink);
    builder.append(", isExist=");
    builder.append(this.isExist);
    builder.append(")");
    return builder.toString();
  }
}
