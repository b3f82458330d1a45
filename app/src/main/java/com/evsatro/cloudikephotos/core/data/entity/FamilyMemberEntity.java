/*
 * Holds one family member's id, name, user id, family id and role text, and turns them into a
 * FamilyMemberItem whose role comes from the Role companion's fromString. equals, hashCode and
 * toString each cover all five fields in declaration order. A new field has to go into all three,
 * the constructor and toFamilyMemberItem.
 */
package com.evsatro.cloudikephotos.core.data.entity;

import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable member value object that keeps the role as raw text.
 */
public final class FamilyMemberEntity {
  private String id;
  private String name;
  private long userId;
  private String familyId;
  private String role;
  
  public final String getId() {
    return this.id;
  }
  
  public final String getName() {
    return this.name;
  }
  
  public final long getUserId() {
    return this.userId;
  }
  
  public final String getFamilyId() {
    return this.familyId;
  }
  
  public final String getRole() {
    return this.role;
  }
  
  /**
   * All four reference parameters, id, name, familyId and role, are passed to Intrinsics.d.
   */
  public FamilyMemberEntity(String id, String name, long userId, String familyId, String role) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(name, "name");
    Intrinsics.checkNotNullParameter(familyId, "familyId");
    Intrinsics.checkNotNullParameter(role, "role");
    this.id = id;
    this.name = name;
    this.userId = userId;
    this.familyId = familyId;
    this.role = role;
  }
  
  /**
   * Each call builds a new item from the current fields, passed in constructor order.
   */
  public final FamilyMemberItem toFamilyMemberItem() {
    String id = this.id;
    String name = this.name;
    long userId = this.userId;
    String familyId = this.familyId;
    // The role text is converted only here. equals and hashCode compare the stored text, not the
    // converted Role value.
    FamilyMemberItem.Role memberRole = FamilyMemberItem.Role.companion.fromString(this.role);
    return new FamilyMemberItem(id, name, userId, familyId, memberRole);
  }
  
  @Override
  public boolean equals(Object o) {
    // Identity returns true at once. Null or another type fails instanceof and falls through to
    // false.
    if(this != o) {
      if(o instanceof FamilyMemberEntity) {
        FamilyMemberEntity other = (FamilyMemberEntity)o;
        // Reference fields are compared with Intrinsics.areEqual and userId with ==, so any
        // difference in the role text makes two members unequal.
        if(Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.name, other.name) && this.userId == other.userId && Intrinsics.areEqual(this.familyId, other.familyId) && Intrinsics.areEqual(this.role, other.role)) {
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
    // Uses the same five fields as equals; userId is folded as userId ^ (userId >>> 32).
    int result = (this.id != null ? this.id.hashCode() : 0) * 31;
    result = (result + (this.name != null ? this.name.hashCode() : 0)) * 31;
    // For userId -1, the fold is 0xFFFFFFFFFFFFFFFF ^ 0x00000000FFFFFFFF = 0xFFFFFFFF00000000, and
    // the int cast keeps the low half, 0.
    result = (result + (int)(this.userId ^ this.userId >>> 32)) * 31;
    result = (result + (this.familyId != null ? this.familyId.hashCode() : 0)) * 31;
    return result + (this.role != null ? this.role.hashCode() : 0);
  }
  
  @Override
  public String toString() {
    // Gives FamilyMemberEntity(id=…, name=…, userId=…, familyId=…, role=…), with the role as
    // stored text, so logging the object shows the member's name.
    StringBuilder builder = new StringBuilder();
    builder.append("FamilyMemberEntity(id=");
    builder.append(this.id);
    builder.append(", name=");
    builder.append(this.name);
    builder.append(", userId=");
    builder.append(this.userId);
    builder.append(", familyId=");
    builder.append(this.familyId);
    builder.append(", role=");
    builder.append(this.role);
    builder.append(")");
    return builder.toString();
  }
}
