/*
 * Immutable value that pairs a hash string with a BookCard, the Gson-mapped record of one contact
 * card with its version, its created, updated and deleted strings, and the ContactItem. Both
 * classes compare and hash field by field, so two instances with equal fields match in sets and
 * map keys. Their constructors reject null for every reference field except deleted. The hashCode
 * methods still treat null as 0, since Gson can build these objects without calling a constructor.
 */
package com.evsatro.cloudikecontacts.core.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class BookContactCard {
    private final BookCard bookCard;
    private final String hash;

    public String toString() {
        return "BookContactCard(hash=" + this.hash + ", bookCard=" + this.bookCard + ")";
    }

    /**
     * Computes 31 * hash(hash) + hash(bookCard), with null counted as 0; for hash "a" (97) and a
     * bookCard whose hash is 5, that gives 97 * 31 + 5 = 3012.
     */
    public int hashCode() {
        String hash = this.hash;
        int i = 0;
        int hashCode = (hash != null ? hash.hashCode() : 0) * 31;
        BookCard bookCard = this.bookCard;
        if (bookCard != null) {
            i = bookCard.hashCode();
        }
        return hashCode + i;
    }

    /**
     * Same reference is equal at once, any other type is unequal, and otherwise hash and bookCard
     * are compared with null-safe equality.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof BookContactCard) {
                BookContactCard bookContactCard = (BookContactCard) obj;
                if (!Intrinsics.areEqual((Object) this.hash, (Object) bookContactCard.hash) || !Intrinsics.areEqual(this.bookCard, bookContactCard.bookCard)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Gson maps each field from the JSON key named in its annotation; card, created and updated
     * are required by the constructor, while deleted may be null.
     */
    public static final class BookCard {
        @SerializedName("card")
        private final ContactItem card;
        @SerializedName("created")
        private final String created;
        /**
         * Null is accepted here because it is the one reference the constructor does not check.
         */
        @SerializedName("deleted")
        private final String deleted;
        @SerializedName("updated")
        private final String updated;
        /**
         * A primitive, so Gson leaves it 0 when the JSON has no version key.
         */
        @SerializedName("version")
        private final int version;

        public String toString() {
            return "BookCard(version=" + this.version + ", created=" + this.created + ", updated=" + this.updated + ", deleted=" + this.deleted + ", card=" + this.card + ")";
        }

        /**
         * Folds version, created, updated, deleted and card in that order with factor 31, null
         * counting as 0 and int overflow wrapping; with version 1 and every other field null the
         * result is 31^4 = 923521.
         */
        public int hashCode() {
            int hashCode = Integer.valueOf(this.version).hashCode();
            String created = this.created;
            int i = 0;
            int hashCode2 = created != null ? created.hashCode() : 0;
            String updated = this.updated;
            int hashCode3 = updated != null ? updated.hashCode() : 0;
            String deleted = this.deleted;
            int hashCode4 = deleted != null ? deleted.hashCode() : 0;
            ContactItem contactItem = this.card;
            if (contactItem != null) {
                i = contactItem.hashCode();
            }
            return (((((((hashCode * 31) + hashCode2) * 31) + hashCode3) * 31) + hashCode4) * 31) + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof BookCard) {
                    BookCard bookCard = (BookCard) obj;
                    // Checks the int version first, then the four references with null-safe
                    // equality; any single difference makes the cards unequal.
                    if (this.version != bookCard.version || !Intrinsics.areEqual((Object) this.created, (Object) bookCard.created) || !Intrinsics.areEqual((Object) this.updated, (Object) bookCard.updated) || !Intrinsics.areEqual((Object) this.deleted, (Object) bookCard.deleted) || !Intrinsics.areEqual(this.card, bookCard.card)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * Fails fast when created, updated or card is null; deleted is stored as given.
         */
        public BookCard(int version, String created, String updated, String deleted, ContactItem card) {
            Intrinsics.checkNotNullParameter(created, "created");
            Intrinsics.checkNotNullParameter(updated, "updated");
            Intrinsics.checkNotNullParameter(card, "card");
            this.version = version;
            this.created = created;
            this.updated = updated;
            this.deleted = deleted;
            this.card = card;
        }

        public final String getCreated() {
            return this.created;
        }

        public final String getUpdated() {
            return this.updated;
        }

        public final String getDeleted() {
            return this.deleted;
        }

        public final ContactItem getCard() {
            return this.card;
        }
    }

    /**
     * Both arguments must be non-null; a null fails before any field is assigned.
     */
    public BookContactCard(String hash, BookCard bookCard) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        Intrinsics.checkNotNullParameter(bookCard, "bookCard");
        this.hash = hash;
        this.bookCard = bookCard;
    }

    public final String getHash() {
        return this.hash;
    }

    public final BookCard getBookCard() {
        return this.bookCard;
    }
}
