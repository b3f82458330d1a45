/*
 * Request body for creating a book. Gson writes id under the key book_id and writes name as is.
 * The class compares, hashes and prints itself by both fields, like a value.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class BookCreateReq {
    @SerializedName("book_id")
    private final String id;

    @SerializedName("name")
    private final String name;

    public BookCreateReq(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once, and an object of another type is never equal.
        if (this != obj)
            if ((obj instanceof BookCreateReq)) {
                BookCreateReq bookCreateReq = (BookCreateReq) obj;
                // Either field may be null, and areEqual treats two nulls as equal.
                if (!Intrinsics.areEqual(id, bookCreateReq.id) || !Intrinsics.areEqual(name, bookCreateReq.name))
                    return false;
            } else {
                return false;
            }
        return true;
    }

    @Override
    public int hashCode() {
        String str = id;
        // The hash is 31 * hash(id) + hash(name), with a null field counting as 0.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = name;
        return hashCode + (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BookCreateReq(id=");
        sb.append(id);
        sb.append(", name=");
        sb.append(name);
        sb.append(")");
        return sb.toString();
    }

}
