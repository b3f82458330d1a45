/*
 * Holds one link read by Gson from the JSON fields "href" and "templated". Equality and hashing
 * compare both fields, so two links with the same content are equal.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class LinkDto {
    @SerializedName("href")
    private String href;
    @SerializedName("templated")
    private boolean templated;

    public final String getHref() {
        return this.href;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LinkDto) {
                LinkDto linkDto = (LinkDto) o;
                if (Intrinsics.areEqual(this.href, linkDto.href) && this.templated == linkDto.templated) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String str = this.href;
        // Example: a null href with templated true hashes to 0*31+1 = 1.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        int templatedHash = this.templated ? 1 : 0;
        return hashCode + templatedHash;
    }

    public String toString() {
        return "LinkDto(href=" + this.href + ", template=" + this.templated + ")";
    }
}
