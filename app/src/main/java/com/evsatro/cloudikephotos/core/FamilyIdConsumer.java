/*
 * RxJava consumer that PhotoManager.initializeWithTrust subscribes to the family repository's
 * stream. Each emitted Optional sets PhotoManager's family id to the family's id as a string, or
 * to null when the Optional holds no value.
 */
package com.evsatro.cloudikephotos.core;

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;
import com.evsatro.cloudikephotos.network2.Optional;

import io.reactivex.functions.Consumer;

final class FamilyIdConsumer<T> implements Consumer {
    public static final FamilyIdConsumer INSTANCE = new FamilyIdConsumer();

    @Override
    public void accept(Object it) {
        this.storeFamilyId((Optional)it);
    }

    public final void storeFamilyId(Optional<FamilyItem> optionalFamily) {
        FamilyItem familyItem = optionalFamily.getValue();
        PhotoManager.setFamilyId(PhotoManager.INSTANCE, familyItem != null ? String.valueOf(familyItem.getId()) : null);
    }
}
