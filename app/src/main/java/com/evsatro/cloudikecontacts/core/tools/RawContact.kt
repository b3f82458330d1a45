/*
 * A mutable holder for one device contact. The scalar columns start null and are set as rows are
 * read, and each list starts empty and gains one entry per matching row. The nested row classes
 * keep integer type codes and custom labels, where ContactItem keeps type strings. The photo stays
 * as raw bytes here. It is a plain class, so two instances compare by identity.
 */
package com.evsatro.cloudikecontacts.core.tools

/**
 * One raw contact as ContactsLoaderOnSubscribe reads it from the device's contacts provider
 * (columns of the Data rows by mimetype); ContactConverter turns it into a ContactItem.
 */
class RawContact(
    var id: String? = null,
    var accountType: String? = null,
    var accountName: String? = null,
    var displayName: String? = null,
    var givenName: String? = null,
    var middleName: String? = null,
    var familyName: String? = null,
    var prefix: String? = null,
    var suffix: String? = null,
    var phoneticName: String? = null,
    var phoneticGivenName: String? = null,
    var phoneticMiddleName: String? = null,
    var phoneticFamilyName: String? = null,
    var company: String? = null,
    var department: String? = null,
    var jobTitle: String? = null,
    var phoneticCompanyName: String? = null,
    var nickname: String? = null,
    var maidenName: String? = null,
    var shortName: String? = null,
    var initials: String? = null,
    var note: String? = null,
    var photo: ByteArray? = null,
    val phones: MutableList<Phone> = ArrayList(),
    val emails: MutableList<Email> = ArrayList(),
    val instantMessages: MutableList<InstantMessage> = ArrayList(),
    val addresses: MutableList<Address> = ArrayList(),
    val events: MutableList<Event> = ArrayList(),
    val sipAddresses: MutableList<SipAddress> = ArrayList(),
    val relations: MutableList<Relation> = ArrayList(),
    val websites: MutableList<Website> = ArrayList()
) {
    /**
     * Primary and super-primary are kept as two separate flags.
     */
    class Phone(val type: Int, val number: String?, val label: String?, val isPrimary: Boolean, val isSuperPrimary: Boolean)

    class Email(val type: Int, val address: String?, val label: String?, val isPrimary: Boolean, val isSuperPrimary: Boolean)

    /**
     * The protocol is an integer code, and customProtocol holds a text name beside it.
     */
    class InstantMessage(val type: Int, val handle: String?, val label: String?, val protocol: Int, val customProtocol: String?)

    /**
     * Holds both the formatted address and its split parts.
     */
    class Address(
        val type: Int, val formattedAddress: String?, val label: String?, val street: String?, val poBox: String?,
        val neighborhood: String?, val city: String?, val region: String?, val postcode: String?, val country: String?
    )

    /**
     * The start date is kept as text.
     */
    class Event(val type: Int, val startDate: String?, val label: String?)

    class SipAddress(val type: Int, val address: String?, val label: String?)

    class Relation(val type: Int, val name: String?, val label: String?)

    class Website(val type: Int, val url: String?, val label: String?)
}
