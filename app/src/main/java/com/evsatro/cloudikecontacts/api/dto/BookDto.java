/*
 * Holds one book as read from the server's JSON: its id, name, three timestamps kept as raw
 * strings, two card counts and a nested set of links. Gson fills the private fields by their
 * serialized names. The class offers read-only getters, and its equals, hashCode and toString use
 * every field, nested links included. toBookItem later turns it into a BookItem and parses the
 * timestamps there.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class BookDto {

    /**
     * The fields are non-final and have no setters, so deserialization fills them. A key missing
     * from the JSON leaves the field null, or 0 for the two counts.
     */
    @SerializedName("book_id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * The timestamps stay as strings here. toBookItem converts them to milliseconds.
     */
    @SerializedName("created")
    private String createdAt;

    @SerializedName("updated")
    private String updatedAt;

    @SerializedName("cards_updated")
    private String cardsUpdatedAt;

    @SerializedName("cards_count")
    private int cardsCount;

    @SerializedName("cards_deleted_count")
    private int deletedCardsCount;

    /**
     * This is null when the response has no _links object, so check it before calling its getters.
     */
    @SerializedName("_links")
    private Links links;

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }

    public final String getCardsUpdatedAt() {
        return cardsUpdatedAt;
    }

    public final int getCardsCount() {
        return cardsCount;
    }

    public final int getDeletedCardsCount() {
        return deletedCardsCount;
    }

    public final Links getLinks() {
        return links;
    }

    /**
     * Each link is a LinkDto, and any of the four is null if its key is absent. Only self and
     * uncompletedUpdates are carried into the mapped BookItem.
     */
    public static final class Links {

        @SerializedName("self")
        private LinkDto self;

        @SerializedName("data")
        private LinkDto data;

        @SerializedName("updates")
        private LinkDto updates;

        @SerializedName("uncompleted_updates")
        private LinkDto uncompletedUpdates;

        public final LinkDto getSelf() {
            return self;
        }

        public final LinkDto getData() {
            return data;
        }

        public final LinkDto getUncompletedUpdates() {
            return uncompletedUpdates;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj)
                if ((obj instanceof Links)) {
                    Links links = (Links) obj;
                    // All four links count toward equality, updates included, and each is compared
                    // null-safely.
                    if (!Intrinsics.areEqual(self, links.self) || !Intrinsics.areEqual(data, links.data) || !Intrinsics.areEqual(updates, links.updates) || !Intrinsics.areEqual(uncompletedUpdates, links.uncompletedUpdates))
                        return false;
                } else {
                    return false;
                }
            return true;
        }

        @Override
        public int hashCode() {
            LinkDto linkDto = self;
            // This uses the same 31-multiplier chain as the outer hashCode, with a null link
            // adding 0.
            int hashCode = (linkDto != null ? linkDto.hashCode() : 0) * 31;
            LinkDto linkDto2 = data;
            int hashCode2 = (hashCode + (linkDto2 != null ? linkDto2.hashCode() : 0)) * 31;
            LinkDto linkDto3 = updates;
            int hashCode3 = (hashCode2 + (linkDto3 != null ? linkDto3.hashCode() : 0)) * 31;
            LinkDto linkDto4 = uncompletedUpdates;
            int hashCode4 = linkDto4 != null ? linkDto4.hashCode() : 0;
            return hashCode3 + hashCode4;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Links(self=");
            sb.append(self);
            sb.append(", data=");
            sb.append(data);
            sb.append(", updates=");
            sb.append(updates);
            sb.append(", uncompletedUpdates=");
            sb.append(uncompletedUpdates);
            sb.append(")");
            return sb.toString();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj)
            if ((obj instanceof BookDto)) {
                BookDto bookDto = (BookDto) obj;
                // The counts are compared as ints, while the strings and links go through the
                // null-safe areEqual. So two books whose fields are all null and whose counts
                // match are equal.
                if (!Intrinsics.areEqual(id, bookDto.id) || !Intrinsics.areEqual(name, bookDto.name) || !Intrinsics.areEqual(createdAt, bookDto.createdAt) || !Intrinsics.areEqual(updatedAt, bookDto.updatedAt) || !Intrinsics.areEqual(cardsUpdatedAt, bookDto.cardsUpdatedAt) || cardsCount != bookDto.cardsCount || deletedCardsCount != bookDto.deletedCardsCount || !Intrinsics.areEqual(links, bookDto.links))
                    return false;
            } else {
                return false;
            }
        return true;
    }

    @Override
    public int hashCode() {
        String str = id;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = name;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = createdAt;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = updatedAt;
        int hashCode4 = (hashCode3 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = cardsUpdatedAt;
        // The counts enter the hash directly as int values. Example: with all strings and links
        // null, cardsCount 2 and deletedCardsCount 1, the hash is ((0 + 2) * 31 + 1) * 31 = 1953.
        // The int arithmetic wraps silently on overflow.
        int hashCode5 = ((((((str5 != null ? str5.hashCode() : 0) + hashCode4) * 31) + cardsCount) * 31) + deletedCardsCount) * 31;
        Links bookLinks = links;
        int hashCode6 = bookLinks != null ? bookLinks.hashCode() : 0;
        return hashCode5 + hashCode6;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Nested links print through Links.toString, giving output like BookDto(id=…,
        // links=Links(self=…)).
        sb.append("BookDto(id=");
        sb.append(id);
        sb.append(", name=");
        sb.append(name);
        sb.append(", createdAt=");
        sb.append(createdAt);
        sb.append(", updatedAt=");
        sb.append(updatedAt);
        sb.append(", cardsUpdatedAt=");
        sb.append(cardsUpdatedAt);
        sb.append(", cardsCount=");
        sb.append(cardsCount);
        sb.append(", deletedCardsCount=");
        sb.append(deletedCardsCount);
        sb.append(", links=");
        sb.append(links);
        sb.append(")");
        return sb.toString();
    }

}
