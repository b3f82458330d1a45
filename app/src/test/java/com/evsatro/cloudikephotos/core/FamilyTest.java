/*
 * Drives PhotoManager's family repository against the stub cloud from PhotosTestBase. Families and
 * members are created or joined through direct cloud calls, then sync or an operation is run, and
 * the local observables are compared with what the cloud returns. family and members read the
 * first value each observable emits, so every check sees the repository's current local state.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudServer;

import org.junit.Test;

/** The family jobs through PhotoManager's family repository, against the cloud. */
public class FamilyTest extends PhotosTestBase {

    /**
     * Returns the value of the first emission, which is whatever family the repository holds
     * locally at that moment.
     */
    private static FamilyItem family() {
        return PhotoManager.getFamilyManager().observeFamily().blockingFirst().getValue();
    }

    private static List<FamilyMemberItem> members() {
        return PhotoManager.getFamilyManager().observeMembers().blockingFirst();
    }

    @Test
    public void familyIsSyncedAndObserved() throws Exception {
        // The family exists only in the cloud until sync copies it, together with its one owner
        // member, into the repository.
        String id = cloud("POST", "api/2/users/" + me() + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}").get("id").getAsString();

        PhotoManager.getFamilyManager().sync().blockingAwait();

        assertEquals("Home", family().getName());
        assertEquals(id, family().getId());
        assertEquals(account.id, family().getOwnerId());
        assertEquals(1, members().size());
        assertEquals(FamilyMemberItem.Role.OWNER, members().get(0).getRole());
        // The profile id becomes the family id after the sync, so the test waits for it with until
        // rather than reading it once.
        until(() -> id.equals(PhotoManager.INSTANCE.getProfileId(true)));
    }

    @Test
    public void familyIsCreated() throws Exception {
        // No cloud call comes first, so the family must appear locally and in the cloud listing
        // under the same id.
        PhotoManager.getFamilyManager().getOperations().createFamily("Cousins", false).blockingAwait();

        assertEquals("Cousins", family().getName());
        JsonObject listed = cloud("GET", "api/2/users/" + me() + "/families", null).getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(family().getId(), listed.get("id").getAsString());
    }

    @Test
    public void memberIsRemoved() throws Exception {
        JsonObject created = cloud("POST", "api/2/users/" + me() + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}");
        // A second account is made on the same server from the main account's id, and it joins
        // with its own token and the invite_hash from the create response.
        CloudServer.Account relative = server.account("+62899" + account.id);
        String relativeToken = server.issueToken(relative);
        cloudAs(relativeToken, "POST", "api/2/users/" + relative.id + "/families/join", "{\"invite_hash\":\"" + created.get("invite_hash").getAsString() + "\"}");
        PhotoManager.getFamilyManager().sync().blockingAwait();
        FamilyMemberItem other = null;
        // Picks the relative's entry out of the synced members; other stays null if that member is
        // missing.
        for (FamilyMemberItem member : members()) if (member.getUserId() == relative.id) other = member;

        PhotoManager.getFamilyManager().getOperations().removeMembers(Collections.singletonList(other)).blockingAwait();

        List<Long> left = new ArrayList<>();
        for (FamilyMemberItem member : members()) left.add(member.getUserId());
        // Only the owner must remain, in the local list and in the cloud's member list, and the
        // relative's own family list must be empty.
        assertEquals(Collections.singletonList(account.id), left);
        assertEquals(1, cloud("GET", "api/2/users/" + me() + "/families/" + created.get("id").getAsString() + "/members", null)
                .getAsJsonObject("data").getAsJsonArray("items").size());
        assertFalse(cloudAs(relativeToken, "GET", "api/2/users/" + relative.id + "/families", null).getAsJsonObject("data").getAsJsonArray("items").size() > 0);
    }
}
