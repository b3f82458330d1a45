/*
 * Models one page of the book list response: an embedded list of BookDto and a links object
 * holding the next-page link. Gson fills both parts from _embedded and _links. equals, hashCode
 * and toString handle the nested parts by value.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BookListDto {

    /**
     * This is null if the response has no _embedded object.
     */
    @SerializedName("_embedded")
    private Embedded embedded;

    @SerializedName("_links")
    private Links links;

    public static final class Embedded {
        @SerializedName("books")
        private final List<BookDto> books;

        public Embedded(List<BookDto> books) {
            this.books = books;
        }

        /**
         * Kotlin default-argument form: if bit 1 of i is set, books was omitted and an empty list
         * replaces list. Example: i = 1 gives emptyList, and i = 0 keeps list as passed.
         */
        public Embedded(List list, int i, DefaultConstructorMarker marker) {
            this((i & 1) != 0 ? CollectionsKt.emptyList() : list);
        }

        public final List<BookDto> getBooks() {
            return books;
        }

        /**
         * This passes mask 1, so a no-argument Embedded starts with an empty book list rather than
         * null. Gson uses a no-argument constructor when one exists, so a missing books key leaves
         * that empty list in place.
         */
        public Embedded() {
            this(null, 1, null);
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj)
                if ((obj instanceof Embedded)) {
                    Embedded embedded = (Embedded) obj;
                    if (!Intrinsics.areEqual(books, embedded.books))
                        return false;
                } else {
                    return false;
                }
            return true;
        }

        @Override
        public int hashCode() {
            List<BookDto> list = books;
            // A null list hashes to 0, while an empty list hashes to 1 under the List contract.
            return list != null ? list.hashCode() : 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Embedded(books=");
            sb.append(books);
            sb.append(")");
            return sb.toString();
        }
    }

    public final Embedded getEmbedded() {
        return embedded;
    }

    public static final class Links {

        /**
         * The next-page link, which is null when its key is absent.
         */
        @SerializedName("next")
        private LinkDto next;

        @Override
        public boolean equals(Object obj) {
            if (this != obj)
                if ((obj instanceof Links)) {
                    Links links = (Links) obj;
                    if (!Intrinsics.areEqual(next, links.next))
                        return false;
                } else {
                    return false;
                }
            return true;
        }

        @Override
        public int hashCode() {
            LinkDto linkDto = next;
            return linkDto != null ? linkDto.hashCode() : 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Links(next=");
            sb.append(next);
            sb.append(")");
            return sb.toString();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj)
            if ((obj instanceof BookListDto)) {
                BookListDto bookListDto = (BookListDto) obj;
                if (!Intrinsics.areEqual(embedded, bookListDto.embedded) || !Intrinsics.areEqual(links, bookListDto.links))
                    return false;
            } else {
                return false;
            }
        return true;
    }

    @Override
    public int hashCode() {
        Embedded embedded2 = embedded;
        // The hash is 31 * hash(embedded) + hash(links), with nulls counting as 0.
        int hashCode = (embedded2 != null ? embedded2.hashCode() : 0) * 31;
        Links links2 = links;
        int hashCode2 = links2 != null ? links2.hashCode() : 0;
        return hashCode + hashCode2;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BookListDto(embedded=");
        sb.append(embedded);
        sb.append(", links=");
        sb.append(links);
        sb.append(")");
        return sb.toString();
    }

}
