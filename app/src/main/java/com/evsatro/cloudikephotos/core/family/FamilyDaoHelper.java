/*
 * Maps server family and member DTOs to database entities and overwrites the single stored family
 * through FamilyDao, reporting whether the family id changed. The four DAO writes in updateFamily
 * are separate calls, so a caller that needs them to be atomic wraps the call in a transaction, as
 * FamilyUpdateTask does through runInTransaction.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.api.dto.FamilyDto;
import com.evsatro.cloudikephotos.api.dto.FamilyMemberDto;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class FamilyDaoHelper {

    public static final FamilyDaoHelper INSTANCE = new FamilyDaoHelper();

    private FamilyDaoHelper() {
        super();
    }

    /**
     * Replaces the stored family and its members; returns true when the family id differs from the stored one.
     */
    public final boolean updateFamily(FamilyDto family, final List<FamilyMemberDto> members, final FamilyDao familyDao) {
        Intrinsics.checkNotNullParameter(family, "family");
        Intrinsics.checkNotNullParameter(members, "members");
        Intrinsics.checkNotNullParameter(familyDao, "familyDao");

        Logger2.getLogger().debug("PhFamilyDaoHlp", "Updating family: " + family + ", members: " + members);

        // Read before the deletes so the comparison uses the id stored before this call; null when
        // nothing is stored, in which case any non-null new id counts as a change.
        final FamilyEntity oldFamily = familyDao.getFamily();

        final FamilyEntity newFamily = toFamilyEntity(family);

        // Each member is tied to the new family's id, not to any family id the member DTO may
        // carry.
        final List<FamilyMemberEntity> memberEntities = new ArrayList<>(CollectionsKt.collectionSizeOrDefault((Iterable) members, 10));
        for (FamilyMemberDto item : members) {
            memberEntities.add(INSTANCE.toMemberEntity(item, newFamily.getId()));
        }
        // Both tables are emptied before inserting, so members of a previous family are removed
        // rather than merged with the new ones.
        familyDao.deleteFamily();
        familyDao.deleteAllMembers();
        familyDao.insertFamily(newFamily);
        familyDao.insertMembers(memberEntities);

        // Example: stored id "a" with new id "a" returns false; stored "a" with new "b", or
        // nothing stored with new "b", returns true.
        if (Intrinsics.areEqual(oldFamily != null ? oldFamily.getId() : null, family.getId())) {
            Logger2.getLogger().debug("PhFamilyDaoHlp", "Family not changed, id: " + family.getId());
            return false;
        } else {
            Logger2.getLogger().debug("PhFamilyDaoHlp", "Family has changed, old id: " + (oldFamily != null ? oldFamily.getId() : null) + ", new id: " + family.getId());
            return true;
        }
    }

    private final FamilyEntity toFamilyEntity(FamilyDto $receiver) {
        return new FamilyEntity($receiver.getId(), $receiver.getName(), $receiver.getOwnerId(), $receiver.isOpened(), $receiver.getSharedUserId(), $receiver.getCreatedAt(), $receiver.getUpdatedAt(), $receiver.getInviteHash(), $receiver.getInviteExpiresAt());
    }

    private final FamilyMemberEntity toMemberEntity(FamilyMemberDto $receiver, String familyId) {
        return new FamilyMemberEntity($receiver.getId(), $receiver.getName(), $receiver.getUserId(), familyId, $receiver.getRole());
    }
}
