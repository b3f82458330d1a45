/*
 * Declares storage for one family and its members, leaving the queries to an implementation, and
 * adds one concrete step that clears both.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity;

import io.reactivex.Observable;

import java.util.List;

public abstract class FamilyDao {
    public static final Companion Companion = new Companion();

    public abstract Observable<List<FamilyEntity>> observeFamilies();

    public abstract Observable<List<FamilyMemberEntity>> observeMembers();

    public abstract FamilyEntity getFamily();

    public abstract void insertFamily(FamilyEntity family);

    public abstract void insertMembers(List<FamilyMemberEntity> members);

    /**
     * Deletes the family before all members, in two separate calls; this method opens no
     * transaction of its own.
     */
    public void clearFamilyAndMembers() {
        Logger2.getLogger().logInfo("PhFamilyDao", "Clearing family and members");
        deleteFamily();
        deleteAllMembers();
    }

    public abstract void deleteMember(String memberId);

    public abstract void deleteFamily();

    public abstract void deleteAllMembers();

    /**
     * An empty holder with a private constructor, so the static Companion field is its only
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
