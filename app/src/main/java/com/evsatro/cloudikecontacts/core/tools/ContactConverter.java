/*
 * Maps a device-side RawContact into the ContactItem transfer object. Phones and emails are first
 * filtered to entries with a non-empty number or address, then mapped by PhoneListMapper and
 * EmailListMapper, which write their result into Ref holders. The other multi-valued fields are
 * mapped inline, and every type label is resolved through ContactLabelMapper in that field's
 * scope. Each list field is null instead of an empty list when its source is empty, each present
 * scalar string goes through Functions.trimToNull, and the photo bytes become a Base64 string.
 */
package com.evsatro.cloudikecontacts.core.tools;

import android.util.Base64;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ContactConverter {
    /**
     * contact must be non-null. Each list getter is used without a null check, so a null list
     * would throw NullPointerException.
     */
    public final ContactItem toContactItem(RawContact contact) {
        Intrinsics.checkParameterIsNotNull(contact, "contact");
        String photo = null;
        if (contact.getPhoto() != null) {
            // Flag 2 is Base64.NO_WRAP, so the encoded photo has no line breaks; without a photo
            // the field stays null.
            photo = Base64.encodeToString(contact.getPhoto(), 2);
        }
        // The Ref holder lets PhoneListMapper hand its list back from inside invoke. element stays
        // null unless the mapper runs, and ContactItem then receives null phones.
        Ref.ObjectRef phones = new Ref.ObjectRef();
        phones.element = null;
        Collection nonEmptyPhones = (Collection)(new ArrayList());
        Iterator phoneIterator = contact.getPhones().iterator();

        while(phoneIterator.hasNext()) {
            RawContact.Phone phone = (RawContact.Phone)phoneIterator.next();
            CharSequence number = (CharSequence)phone.getNumber();
            // Drops phones whose number is null or zero-length; numbers "+1", "" and null keep
            // only the first. A whitespace-only number is kept, because only the length is tested.
            if (!(number == null || number.length() == 0)) {
                nonEmptyPhones.add(phone);
            }
        }

        // Only the filtered list is handed to the mapper, so blank numbers never reach the
        // ContactItem.
        Functions.ifNotEmpty((List)nonEmptyPhones, (Function1)(new PhoneListMapper(phones)));
        Ref.ObjectRef emails = new Ref.ObjectRef();
        emails.element = null;
        Collection nonEmptyEmails = (Collection)(new ArrayList());
        Iterator emailIterator = contact.getEmails().iterator();

        while(emailIterator.hasNext()) {
            RawContact.Email email = (RawContact.Email)emailIterator.next();
            CharSequence value = (CharSequence)email.getAddress();
            // Emails follow the same rule as phones: an address that is null or has length zero is
            // dropped.
            if (!(value == null || value.length() == 0)) {
                nonEmptyEmails.add(email);
            }
        }

        Functions.ifNotEmpty((List)nonEmptyEmails, (Function1)(new EmailListMapper(emails)));

        List addresses = null;
        // An empty source list leaves addresses null instead of empty; the instant-message,
        // relation, website, event and SIP lists below follow the same rule.
        if (!contact.getAddresses().isEmpty()) {
            Iterable<RawContact.Address> addressItems = contact.getAddresses();
            // collectionSizeOrDefault presizes the list to the source size, or to 10 when the
            // source is not a Collection.
            Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(addressItems, 10)));
            for (RawContact.Address address : addressItems) {
                // The label is resolved from the entry's type and custom label in the address
                // scope.
                String type = ContactLabelMapper.INSTANCE.getLabel(address.getType(), address.getLabel(), ContactLabelMapper.ContactLabelScope.address);
                String street = address.getStreet();
                String city = address.getCity();
                String region = address.getRegion();
                String country = address.getCountry();
                String postcode = address.getPostcode();
                String poBox = address.getPoBox();
                String neighborhood = address.getNeighborhood();
                // The formatted address is passed as it is, while each non-null component goes
                // through Functions.trimToNull and a null component stays null.
                mapped.add(new ContactItem.Address(type, address.getFormattedAddress(),
                        street != null ? Functions.trimToNull(street) : null,
                        city != null ? Functions.trimToNull(city) : null,
                        region != null ? Functions.trimToNull(region) : null,
                        country != null ? Functions.trimToNull(country) : null,
                        postcode != null ? Functions.trimToNull(postcode) : null,
                        poBox != null ? Functions.trimToNull(poBox) : null,
                        neighborhood != null ? Functions.trimToNull(neighborhood) : null));
            }
            addresses = (List)mapped;
        }

        List instantMessages = null;
        if (!contact.getInstantMessages().isEmpty()) {
            Iterable<RawContact.InstantMessage> messageItems = contact.getInstantMessages();
            Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(messageItems, 10)));
            for (RawContact.InstantMessage message : messageItems) {
                // Protocol and type are resolved separately, each in its own scope and from its
                // own custom-value field.
                String protocol = ContactLabelMapper.INSTANCE.getLabel(message.getProtocol(), message.getCustomProtocol(), ContactLabelMapper.ContactLabelScope.ImProtocol);
                String type = ContactLabelMapper.INSTANCE.getLabel(message.getType(), message.getLabel(), ContactLabelMapper.ContactLabelScope.ImType);
                // The handle is passed as it is, with no emptiness filter like the one applied to
                // phones and emails.
                mapped.add(new ContactItem.InstantMessage(type, message.getHandle(), protocol));
            }
            instantMessages = (List)mapped;
        }

        List relations = null;
        if (!contact.getRelations().isEmpty()) {
            Iterable<RawContact.Relation> relationItems = contact.getRelations();
            Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(relationItems, 10)));
            for (RawContact.Relation relation : relationItems) {
                String type = ContactLabelMapper.INSTANCE.getLabel(relation.getType(), relation.getLabel(), ContactLabelMapper.ContactLabelScope.relation);
                // Relations, websites and SIP addresses all use TypedValue with a null third
                // argument; only PhoneListMapper sets that argument.
                mapped.add(new ContactItem.TypedValue(type, relation.getName(), null));
            }
            relations = (List)mapped;
        }

        List urls = null;
        if (!contact.getWebsites().isEmpty()) {
            Iterable<RawContact.Website> websiteItems = contact.getWebsites();
            Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(websiteItems, 10)));
            for (RawContact.Website website : websiteItems) {
                String type = ContactLabelMapper.INSTANCE.getLabel(website.getType(), website.getLabel(), ContactLabelMapper.ContactLabelScope.url);
                mapped.add(new ContactItem.TypedValue(type, website.getUrl(), null));
            }
            urls = (List)mapped;
        }

        List events = null;
        if (!contact.getEvents().isEmpty()) {
            Iterable<RawContact.Event> eventItems = contact.getEvents();
            Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(eventItems, 10)));
            for (RawContact.Event event : eventItems) {
                String type = ContactLabelMapper.INSTANCE.getLabel(event.getType(), event.getLabel(), ContactLabelMapper.ContactLabelScope.event);
                // The start date is passed through unchanged.
                mapped.add(new ContactItem.Event(type, event.getStartDate()));
            }
            events = (List)mapped;
        }

        List sips = null;
        if (!contact.getSipAddresses().isEmpty()) {
            Iterable<RawContact.SipAddress> sipItems = contact.getSipAddresses();
            Collection mapped = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(sipItems, 10)));
            for (RawContact.SipAddress sip : sipItems) {
                String type = ContactLabelMapper.INSTANCE.getLabel(sip.getType(), sip.getLabel(), ContactLabelMapper.ContactLabelScope.sip);
                mapped.add(new ContactItem.TypedValue(type, sip.getAddress(), null));
            }
            sips = (List)mapped;
        }

        // Each scalar is read once into value; null skips trimToNull and stays null.
        String value = contact.getDisplayName();
        String displayName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getGivenName();
        String givenName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getMiddleName();
        String middleName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getFamilyName();
        String familyName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getPhoneticGivenName();
        String phoneticGivenName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getPhoneticMiddleName();
        String phoneticMiddleName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getPhoneticFamilyName();
        String phoneticFamilyName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getNickname();
        String nickname = value != null ? Functions.trimToNull(value) : null;
        value = contact.getShortName();
        String shortName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getPrefix();
        String prefix = value != null ? Functions.trimToNull(value) : null;
        value = contact.getSuffix();
        String suffix = value != null ? Functions.trimToNull(value) : null;
        value = contact.getCompany();
        String company = value != null ? Functions.trimToNull(value) : null;
        value = contact.getJobTitle();
        String jobTitle = value != null ? Functions.trimToNull(value) : null;
        value = contact.getDepartment();
        String department = value != null ? Functions.trimToNull(value) : null;
        value = contact.getMaidenName();
        String maidenName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getInitials();
        String initials = value != null ? Functions.trimToNull(value) : null;
        value = contact.getPhoneticCompanyName();
        String phoneticCompanyName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getPhoneticName();
        String phoneticName = value != null ? Functions.trimToNull(value) : null;
        value = contact.getNote();
        String note = value != null ? Functions.trimToNull(value) : null;
        // Passed in the card's field order; gender and social profiles have no device source.
        return new ContactItem(contact.getId(), displayName, givenName, middleName, familyName, phoneticName, phoneticGivenName, phoneticMiddleName, phoneticFamilyName, phoneticCompanyName, prefix, suffix, maidenName, nickname, null, initials, shortName, company, department, jobTitle, photo, note, (List)phones.element, (List)emails.element, addresses, instantMessages, events, relations, urls, sips, null);
    }
}
