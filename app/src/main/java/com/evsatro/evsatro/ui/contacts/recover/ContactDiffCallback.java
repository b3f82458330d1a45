package com.evsatro.evsatro.ui.contacts.recover;

import androidx.recyclerview.widget.g;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import java.util.List;

import kotlin.e.b.k;

/**
 * Compares an old and a new contact list: sizes from a() and b(), same item by id in b, same
 * content by equality in c.
 */
public final class ContactDiffCallback extends g.a_2 {
    private final List<ContactItem> oldList;
    private final List<ContactItem> newList;

    @Override
    public int a() {
        return oldList.size();
    }

    @Override
    public int b() {
        return newList.size();
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        // Two positions match when their contact ids are equal, even if other fields differ.
        return k.a((Object) ((oldList.get(oldItemPosition)).getId()),
                (Object) ((newList.get(newItemPosition)).getId()));
    }

    @Override
    public boolean c(int oldItemPosition, int newItemPosition) {
        return k.a(oldList.get(oldItemPosition),
                newList.get(newItemPosition));
    }

    public ContactDiffCallback(List<ContactItem> oldList, List<ContactItem> newList) {
        k.d(oldList, "oldList");
        k.d(newList, "newList");
        // Both lists are kept as given, so changing them afterwards changes the results.
        this.oldList = oldList;
        this.newList = newList;
    }
}
