/*
 * Receives each family emitted by PhotosHelper.reloadFamily's observation and copies it into
 * stored preferences. An empty Optional clears both the family user id and the owner id. A present
 * FamilyItem stores its shared user id and owner id. Other code reads these values, for example
 * PhotosHelper.hasFamilyId.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;
import com.evsatro.cloudikephotos.network2.Optional;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class FamilyProfileHandler implements Function1<Optional<FamilyItem>, Unit> {
    public static final FamilyProfileHandler INSTANCE = new FamilyProfileHandler();

    FamilyProfileHandler() {
    }

    @Override
    public Unit invoke(Optional<FamilyItem> optional) {
        updateFamilyProfile(optional);
        return Unit.INSTANCE;
    }

    public final void updateFamilyProfile(Optional<FamilyItem> optional) {
        // An empty value means the user has no family, so both ids are cleared together.
        // PhotosHelper.hasFamilyId then returns false.
        if (optional.getValue() == null) {
            PreferencesStore prefs = ConnectionManager.getPrefs();
            prefs.setProfileFamilyUserId(null);
            prefs = ConnectionManager.getPrefs();
            prefs.setProfileFamilyOwnerId(null);
            LogUtils.logInfo("PhotosHelper", "Family profile id set to null");
            return;
        }
        PreferencesStore prefs2 = ConnectionManager.getPrefs();
        FamilyItem familyItem = optional.getValue();
        // The shared user id is the value that hasFamilyId later checks for being greater than 0.
        prefs2.setProfileFamilyUserId(Long.valueOf(familyItem.getSharedUserId()));
        prefs2 = ConnectionManager.getPrefs();
        familyItem = optional.getValue();
        prefs2.setProfileFamilyOwnerId(Long.valueOf(familyItem.getOwnerId()));
        familyItem = optional.getValue();
        LogUtils.logInfo("PhotosHelper", "Family profile id set to " + familyItem.getSharedUserId());
    }
}
