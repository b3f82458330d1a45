/*
 * Holds one family record: id, name, owner and shared-user ids, an opened flag, creation and
 * update times, and an optional invite hash with its expiry. Unlike the other entities here it has
 * only the full constructor, so every value must be supplied, and only id and name are checked for
 * null. toFamilyItem copies all nine fields into a FamilyItem, and equals, hashCode and toString
 * cover the same nine fields.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;

import kotlin.jvm.internal.Intrinsics;

public final class FamilyEntity {
  private String id;
  private String name;
  private long ownerId;
  private boolean isOpened;
  private long sharedUserId;
  private long createdAt;
  private long updatedAt;
  private String inviteHash;
  /**
   * A boxed Long, so a missing expiry is null and stays distinct from 0. equals compares it
   * through Intrinsics.areEqual, and hashCode counts null as 0.
   */
  private Long inviteExpiresAt;
  
  public final String getId() {
    return this.id;
  }
  
  public final String getName() {
    return this.name;
  }
  
  public final long getOwnerId() {
    return this.ownerId;
  }
  
  public final boolean isOpened() {
    return this.isOpened;
  }
  
  public final long getSharedUserId() {
    return this.sharedUserId;
  }
  
  public final long getCreatedAt() {
    return this.createdAt;
  }
  
  public final long getUpdatedAt() {
    return this.updatedAt;
  }
  
  public final String getInviteHash() {
    return this.inviteHash;
  }
  
  public final Long getInviteExpiresAt() {
    return this.inviteExpiresAt;
  }
  
  /**
   * Only id and name are passed to Intrinsics.d. inviteHash and inviteExpiresAt are accepted as null.
   */
  public FamilyEntity(String id, String name, long ownerId, boolean isOpened, long sharedUserId, long createdAt, long updatedAt, String inviteHash, Long inviteExpiresAt) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(name, "name");
    this.id = id;
    this.name = name;
    this.ownerId = ownerId;
    this.isOpened = isOpened;
    this.sharedUserId = sharedUserId;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.inviteHash = inviteHash;
    this.inviteExpiresAt = inviteExpiresAt;
  }
  
  /**
   * Reads each field into a local and passes them in declaration order. Nothing is dropped or
   * defaulted, including a null inviteHash or inviteExpiresAt.
   */
  public final FamilyItem toFamilyItem() {
    String id = this.id;
    String name = this.name;
    long ownerId = this.ownerId;
    boolean isOpened = this.isOpened;
    long sharedUserId = this.sharedUserId;
    long createdAt = this.createdAt;
    long updatedAt = this.updatedAt;
    String inviteHash = this.inviteHash;
    Long inviteExpiresAt = this.inviteExpiresAt;
    return new FamilyItem(id, name, ownerId, isOpened, sharedUserId, createdAt, updatedAt, inviteHash, inviteExpiresAt);
  }
  
  @Override
  public boolean equals(Object o) {
    if(this != o) {
      if(o instanceof FamilyEntity) {
        FamilyEntity other = (FamilyEntity)o;
        // Primitive fields are compared with ==, and the three reference fields with
        // Intrinsics.areEqual, which treats two nulls as equal. The first mismatch ends the check.
        if(Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.name, other.name) && this.ownerId == other.ownerId && this.isOpened == other.isOpened && this.sharedUserId == other.sharedUserId && this.createdAt == other.createdAt && this.updatedAt == other.updatedAt && Intrinsics.areEqual(this.inviteHash, other.inviteHash) && Intrinsics.areEqual(this.inviteExpiresAt, other.inviteExpiresAt)) {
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
    int result = (this.id != null ? this.id.hashCode() : 0) * 31;
    result = (result + (this.name != null ? this.name.hashCode() : 0)) * 31;
    // Long ids and times are folded to an int by XORing the high 32 bits into the low ones; for
    // example, 2^32 + 5 hashes to 4.
    result = (result + (int)(this.ownerId ^ this.ownerId >>> 32)) * 31;
    result = (result + (this.isOpened ? 1 : 0)) * 31;
    result = (result + (int)(this.sharedUserId ^ this.sharedUserId >>> 32)) * 31;
    result = (result + (int)(this.createdAt ^ this.createdAt >>> 32)) * 31;
    result = (result + (int)(this.updatedAt ^ this.updatedAt >>> 32)) * 31;
    result = (result + (this.inviteHash != null ? this.inviteHash.hashCode() : 0)) * 31;
    // inviteExpiresAt uses Long.hashCode when present and 0 when null, and it is added with no
    // final multiply.
    return result + (this.inviteExpiresAt != null ? this.inviteExpiresAt.hashCode() : 0);
  }
  
  @Override
  public String toString() {
    // A null invite hash or expiry is printed as the text null.
    StringBuilder builder = new StringBuilder();
    builder.append("FamilyEntity(id=");
    builder.append(this.id);
    builder.append(", name=");
    builder.append(this.name);
    builder.append(", ownerId=");
    builder.append(this.ownerId);
    builder.append(", isOpened=");
    builder.append(this.isOpened);
    builder.append(", sharedUserId=");
    builder.append(this.sharedUserId);
    builder.append(", createdAt=");
    builder.append(this.createdAt);
    builder.append(", updatedAt=");
    builder.append(this.updatedAt);
    builder.append(", inviteHash=");
    builder.append(this.inviteHash);
    builder.append(", inviteExpiresAt=");
    builder.append(this.inviteExpiresAt);
    builder.append(")");
    return builder.toString();
  }
}
