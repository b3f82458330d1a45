/*
 * Compares two BookItems by their sort key; the selector screen uses it to sort backups before
 * display.
 */
package com.evsatro.evsatro.ui.contacts.restore;

import com.evsatro.cloudikecontacts.core.dto.BookItem;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders book items by their sort key
public final class BookItemComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T first, T second) {
        // compareValues orders a null sort key before any non-null one. Passing a non-BookItem
        // throws ClassCastException at the cast.
        return ComparisonsKt.compareValues(((BookItem) first).getSortKey(), ((BookItem) second).getSortKey());
    }
}
