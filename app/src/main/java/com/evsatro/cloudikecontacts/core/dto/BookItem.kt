package com.evsatro.cloudikecontacts.core.dto

/**
 * A contact book (a backup) as the app shows and restores it; times in epoch millis.
 */
data class BookItem(
    val id: String?,
    val name: String?,
    val cardsCount: Int,
    val deletedCardsCount: Int,
    val createdAt: Long?,
    val updatedAt: Long?,
    val cardsUpdatedAt: Long?,
    val links: Links?
) {
    val title: String? get() = name
    val contactsCount: Int get() = cardsCount
    /** Books are listed by name. */
    val sortKey: String get() = name.orEmpty()

    /** href is the book's self link, which a restore names in its update's "books". */
    data class Links(val href: String?, val uncompletedUpdatesHref: String?)
}
