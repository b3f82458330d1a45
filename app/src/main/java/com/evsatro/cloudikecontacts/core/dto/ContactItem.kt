/*
 * A contact card that Gson maps to and from JSON. Every field is nullable and defaults to null, so
 * a card that lacks a key leaves that field null. Names, organization and note are plain strings.
 * Phones, emails, addresses, messengers, events, relations, websites, SIP addresses and social
 * profiles are lists of small nested records, each keeping the book's type string beside its
 * value. The read-only properties after the constructor store nothing: each returns a constructor
 * field under the device side's name.
 */
package com.evsatro.cloudikecontacts.core.dto

import com.google.gson.annotations.SerializedName

/**
 * One contact card as the book stores it (Gson keys below). Read from the device by
 * ContactConverter, written to it by ContactsCreator, parsed from a book by ContactParser.
 */
data class ContactItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("given_name") val givenName: String? = null,
    @SerializedName("additional_name") val additionalName: String? = null,
    @SerializedName("family_name") val familyName: String? = null,
    @SerializedName("yomi_name") val yomiName: String? = null,
    @SerializedName("yomi_given_name") val yomiGivenName: String? = null,
    @SerializedName("yomi_additional_name") val yomiAdditionalName: String? = null,
    @SerializedName("yomi_family_name") val yomiFamilyName: String? = null,
    @SerializedName("yomi_organization") val yomiOrganization: String? = null,
    @SerializedName("prefix") val prefix: String? = null,
    @SerializedName("suffix") val suffix: String? = null,
    @SerializedName("maiden_name") val maidenName: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("initials") val initials: String? = null,
    @SerializedName("short_name") val shortName: String? = null,
    @SerializedName("organization") val organization: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("job_title") val jobTitle: String? = null,
    /** Base64 (NO_WRAP) of the photo bytes. */
    @SerializedName("photo") val photo: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("phone_numbers") val phones: List<TypedValue>? = null,
    @SerializedName("email_addresses") val emails: List<TypedValue>? = null,
    @SerializedName("postal_addresses") val addresses: List<Address>? = null,
    @SerializedName("IMPPs") val instantMessages: List<InstantMessage>? = null,
    @SerializedName("events") val events: List<Event>? = null,
    @SerializedName("related_names") val relations: List<TypedValue>? = null,
    @SerializedName("URLs") val websites: List<TypedValue>? = null,
    @SerializedName("sip_addresses") val sipAddresses: List<TypedValue>? = null,
    @SerializedName("social_profiles") val socialProfiles: List<SocialProfile>? = null
) {
    // The device side's names for the same fields.
    val displayName: String? get() = fullName
    // Returns the same fullName as displayName, so the two can never differ.
    val name: String? get() = fullName
    // The book calls the middle name additional_name.
    val middleName: String? get() = additionalName
    // The phonetic names read the yomi_ fields, and yomiName itself has no device-side alias here.
    val phoneticGivenName: String? get() = yomiGivenName
    val phoneticMiddleName: String? get() = yomiAdditionalName
    val phoneticFamilyName: String? get() = yomiFamilyName
    val phoneticCompanyName: String? get() = yomiOrganization
    // Only organization is renamed, since department and jobTitle keep their names.
    val company: String? get() = organization

    // Used for phones, emails, relations, websites and SIP addresses. primary is nullable, so a
    // card without that key keeps null, which is not the same as false.
    data class TypedValue(
        @SerializedName("type") val type: String?,
        @SerializedName("value") val value: String?,
        @SerializedName("primary") val primary: Boolean? = null
    )

    // Property names differ from the JSON keys: region is read from subject and postcode from
    // postal. Only the annotation strings decide what is parsed.
    data class Address(
        @SerializedName("type") val type: String?,
        @SerializedName("value") val value: String?,
        @SerializedName("street") val street: String?,
        @SerializedName("city") val city: String?,
        @SerializedName("subject") val region: String?,
        @SerializedName("country") val country: String?,
        @SerializedName("postal") val postcode: String?,
        @SerializedName("pobox") val pobox: String?,
        @SerializedName("neighborhood") val neighborhood: String?
    )

    // The protocol is read from the label key.
    data class InstantMessage(
        @SerializedName("type") val type: String?,
        @SerializedName("value") val value: String?,
        @SerializedName("label") val protocol: String?
    )

    // The date stays the string found under value, and nothing here parses it.
    data class Event(
        @SerializedName("type") val type: String?,
        @SerializedName("value") val date: String?
    )

    // userId is camelCase in the JSON, unlike the snake_case keys elsewhere in the card.
    data class SocialProfile(
        @SerializedName("type") val type: String?,
        @SerializedName("label") val label: String?,
        @SerializedName("username") val username: String?,
        @SerializedName("userId") val userId: String?,
        @SerializedName("url") val url: String?
    )
}
