/*
 * Tells DiffUtil how two BookItem lists differ. Rows count as the same item when their ids are
 * equal, and as unchanged when the items themselves are equal.
 */
package com.evsatro.evsatro.ui.contacts.restore;

import androidx.recyclerview.widget.DiffUtil;

import com.evsatro.cloudikecontacts.core.dto.BookItem;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BookItemDiffCallback extends DiffUtil.Callback {
    private final List<BookItem> oldList;
    private final List<BookItem> newList;

    @Override
    public int getOldListSize() {
        return this.oldList.size();
    }

    @Override
    public int getNewListSize() {
        return this.newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Intrinsics.areEqual is null-safe, so two null ids count as the same item.
        return Intrinsics.areEqual(this.oldList.get(oldPosition).getId(), this.newList.get(newPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // Relies on BookItem's equals. If the ids match but this returns false, the row is treated
        // as changed rather than moved.
        return Intrinsics.areEqual(this.oldList.get(oldPosition), this.newList.get(newPosition));
    }

    public BookItemDiffCallback(List<BookItem> oldList, List<BookItem> newList) {
        // Both lists are kept as the references passed in.
        this.oldList = oldList;
        this.newList = newList;
    }
}
