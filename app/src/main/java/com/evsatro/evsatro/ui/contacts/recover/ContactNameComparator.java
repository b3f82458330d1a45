/*
 * Supplies the order in which contacts are listed for selection, comparing the display names that
 * ContactsDisplayUtils derives for each item.
 */
package com.evsatro.evsatro.ui.contacts.recover;

import com.evsatro.evsatro.ui.contacts.common.ContactsDisplayUtils;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders contacts by display name; a missing name counts as empty.
public final class ContactNameComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        // T is cast to ContactItem, so sorting any other element type fails with
        // ClassCastException.
        String name = ContactsDisplayUtils.displayName((ContactItem) first);
        if (name == null)
            name = "";
        String firstName = name;
        name = ContactsDisplayUtils.displayName((ContactItem) second);
        if (name == null)
            name = "";
        // Plain String ordering is case-sensitive: "Beta" sorts before "alpha" because uppercase
        // code units are lower, and contacts with no name sort first as "".
        return ComparisonsKt.compareValues((Comparable) firstName, (Comparable) name);
    }
}
