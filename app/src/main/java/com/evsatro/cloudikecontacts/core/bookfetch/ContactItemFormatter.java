/*
 * Builds a one-line log text for a contact from its full name, phone list and email list, and
 * throws if the contact is null.
 */
package com.evsatro.cloudikecontacts.core.bookfetch;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import kotlin.jvm.internal.Intrinsics;

public final class ContactItemFormatter {
    public static final String shortDescription(ContactItem contactItem) {
        Intrinsics.checkNotNullParameter(contactItem, "$this$shortDescription");
        return "fullName= " + contactItem.getFullName() + ", phones= " + contactItem.getPhones() + ", emails= " + contactItem.getEmails();
    }
}
