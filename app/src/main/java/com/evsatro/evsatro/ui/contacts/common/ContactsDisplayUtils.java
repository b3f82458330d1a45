/*
 * Turns contacts-library values into text for display. It builds a label for a contact and the
 * localized name of a backup frequency. Both static helpers take the value they describe as their
 * first parameter.
 */
package com.evsatro.evsatro.ui.contacts.common;

import com.evsatro.evsatro.App;
import com.evsatro.cloudikecontacts.core.backup.BackupScheduler;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.telkomsel.cloudmax.R;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class ContactsDisplayUtils {
    // Falls back to the first phone, then the first e-mail, when the contact has no name
    public static final String displayName(ContactItem $this$displayName) {
        CharSequence name = $this$displayName.getName();
        // An empty name counts as missing. For example, a name of "" with phones [A, B] returns
        // A's value.
        if (name != null && name.length() != 0) {
            return $this$displayName.getName();
        }
        List<ContactItem.TypedValue> phones = $this$displayName.getPhones();
        if (phones != null && !phones.isEmpty()) {
            return CollectionsKt.first(phones).getValue();
        }
        List<ContactItem.TypedValue> emails = $this$displayName.getEmails();
        if (emails != null && !emails.isEmpty()) {
            return CollectionsKt.first(emails).getValue();
        }
        // The result is null when the contact has no name, no phones and no e-mails, so callers
        // must handle null.
        return null;
    }

    /**
     * Each frequency maps to a string resource read through the App instance, so the text follows
     * the app's current locale.
     */
    public static final String displayValue(BackupScheduler.Frequency $this$displayValue) {
        String string;
        switch ($this$displayValue) {
            case NONE:
                string = App.getInstance().getString(R.string.backup__frequency__none);
                break;
            case DAILY:
                string = App.getInstance().getString(R.string.backup__frequency__daily);
                break;
            case WEEKLY:
                string = App.getInstance().getString(R.string.backup__frequency__weekly);
                break;
            case MONTHLY:
                string = App.getInstance().getString(R.string.backup__frequency__monthly);
                break;
            // Any constant not listed above throws NoWhenBranchMatchedException instead of
            // returning null.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return string;
    }
}
