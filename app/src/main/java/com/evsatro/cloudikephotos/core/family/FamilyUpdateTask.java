/*
 * Runnable executed inside a database transaction by FamilySyncCompletable: it rewrites the stored
 * family and members, and clears the family timeline and album cache only when the family id
 * changed.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.cloudikephotos.api.dto.FamilyDto;
import com.evsatro.cloudikephotos.api.dto.FamilyMembersResponse;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;

final class FamilyUpdateTask implements Runnable {
    final FamilyDto family;
    final FamilyMembersResponse members;
    final FamilyDao familyDao;

    @Override
    public final void run() {
        // When the id is unchanged, the cached timeline and albums are kept even though the member
        // rows were rewritten.
        if (FamilyDaoHelper.INSTANCE.updateFamily(this.family, this.members.getData().getItems(), this.familyDao)) {
            PhotoManager.getFamilyTimeline().clearTimeline();
            PhotoManager.getFamilyAlbums().clearCache();
        }
    }

    FamilyUpdateTask(FamilyDto family, FamilyMembersResponse members, FamilyDao familyDao) {

        this.family = family;
        this.members = members;
        this.familyDao = familyDao;
    }
}
