/*
 * Performs one family sync as the body of a Completable: it fetches the user's families with
 * retry, then either wipes local family data or fetches members and rewrites the stored family in
 * one transaction. Both network calls block through blockingGet, which is why FamilyRepository
 * subscribes it on the io scheduler. An exception thrown here is routed by Completable.create to
 * the emitter's onError.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.api.dto.FamilyDto;
import com.evsatro.cloudikephotos.api.dto.FamilyListResponse;
import com.evsatro.cloudikephotos.api.dto.FamilyMembersResponse;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.PhotoDatabase;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class FamilySyncCompletable implements CompletableOnSubscribe {
    private final PhotoApi evsatroService;

    public FamilySyncCompletable(PhotoApi evsatroService) {
        Intrinsics.checkNotNullParameter(evsatroService, "evsatroService");
        this.evsatroService = evsatroService;
    }

    @Override
    public void subscribe(CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");

        List families = ((FamilyListResponse) RetryPolicyKt.withRetry(this.evsatroService.getFamilies(
                PhotoManager.INSTANCE.getToken(),
                PhotoManager.INSTANCE.getProfileId(false))).blockingGet()
        ).getData().getItems();
        // Only the first family returned is synced; any others are ignored.
        Object family = CollectionsKt.firstOrNull((List) families);
        PhotoDatabase pdb = PhotoManager.INSTANCE.getDatabase(false);
        FamilyDao familyDao = pdb.familyDao();
        // No family on the server means local family rows, the family timeline and the album cache
        // are all cleared.
        if (family == null) {
            familyDao.clearFamilyAndMembers();
            PhotoManager.getFamilyTimeline().clearTimeline();
            PhotoManager.getFamilyAlbums().clearCache();

            emitter.onComplete();
        } else {
            FamilyMembersResponse membersResponse = (FamilyMembersResponse) RetryPolicyKt.withRetry(this.evsatroService.getFamilyMembers(
                    PhotoManager.INSTANCE.getToken(),
                    PhotoManager.INSTANCE.getProfileId(false), ((FamilyDto) family).getId())
            ).blockingGet();

            // The delete-and-insert and any cache clearing run inside one database transaction.
            pdb.runInTransaction(new FamilyUpdateTask((FamilyDto) family, membersResponse, familyDao));

            emitter.onComplete();
        }
    }
}
