package com.evsatro.cloudikecontacts.core.bookfetch;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import kotlin.e.b.k;

public final class ContactItemFormatter {
    /**
     * Builds the one-line contact summary used in the filterCards log lines.
     */
    public static final String shortDescription(ContactItem contactItem) {
        k.d(contactItem, "$this$shortDescription");
        return "fullName= " + contactItem.getFullName() + ", phones= " + contactItem.getPhones() + ", emails= " + contactItem.getEmails();
    }
}
