/*
 * Supplies DiffUtil with the two contact lists it is given, so that a RecyclerView update can be
 * worked out item by item rather than redrawing the whole list.
 */
package com.evsatro.evsatro.ui.contacts.recover;

import androidx.recyclerview.widget.DiffUtil;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Compares an old and a new contact list: the same item by id, the same content by equality.
 */
public final class ContactDiffCallback extends DiffUtil.Callback {
    private final List<ContactItem> oldList;
    private final List<ContactItem> newList;

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Intrinsics.areEqual tolerates nulls, so two contacts whose ids are both null count as
        // the same item.
        return Intrinsics.areEqual((Object) ((oldList.get(oldItemPosition)).getId()),
                (Object) ((newList.get(newItemPosition)).getId()));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Uses ContactItem's own equals; a pair whose ids match but which fails this check is
        // reported as changed, so its row is rebound.
        return Intrinsics.areEqual(oldList.get(oldItemPosition),
                newList.get(newItemPosition));
    }

    public ContactDiffCallback(List<ContactItem> oldList, List<ContactItem> newList) {
        // Both lists must be non-null; a null argument fails here with an exception rather than
        // later inside DiffUtil.
        Intrinsics.checkNotNullParameter(oldList, "oldList");
        Intrinsics.checkNotNullParameter(newList, "newList");
        this.oldList = oldList;
        this.newList = newList;
    }
}
