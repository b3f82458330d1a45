/*
 * Immutable response body for one page of search results: a list of ApiFileEntry items under
 * content and an is_last_page flag. Defaults come from the masked constructor, and getters expose
 * both fields. Equality and hashing compare the list and the flag.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SearchResult {
    @SerializedName("content")
    private final List<ApiFileEntry> content;
    @SerializedName("is_last_page")
    private final boolean isLastPage;

    public SearchResult(List<ApiFileEntry> content, boolean isLastPage) {
        Intrinsics.checkNotNullParameter(content, "content");
        this.content = content;
        this.isLastPage = isLastPage;
    }

    // Applies the default values for the arguments flagged in mask.
    public SearchResult(List content, boolean isLastPage, int mask, DefaultConstructorMarker marker) {
        // Bit 1 replaces content with an empty list and bit 2 replaces isLastPage with true, so a
        // defaulted result reads as an empty final page.
        this((mask & 1) != 0 ? kotlin.collections.CollectionsKt.emptyList() : content, (mask & 2) != 0 ? true : isLastPage);
    }

    public final List<ApiFileEntry> getContent() {
        return this.content;
    }

    public final boolean getIsLastPage() {
        return this.isLastPage;
    }

    /**
     * Mask 3 applies both defaults, so the false passed here is ignored and isLastPage becomes
     * true. Gson can use this constructor, and those values then remain for keys absent from the
     * JSON.
     */
    public SearchResult() {
        this(null, false, 3, null);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SearchResult) {
                SearchResult result = (SearchResult) other;
                if (Intrinsics.areEqual(this.content, result.content) && this.isLastPage == result.isLastPage) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        List<ApiFileEntry> content = this.content;
        int result = (content != null ? content.hashCode() : 0) * 31;
        boolean isLastPage = this.isLastPage;
        byte lastTerm = 0;
        if (isLastPage) {
            isLastPage = true;
        }

        if (isLastPage) {
            lastTerm = 1;
        }

        return result + lastTerm;
    }

    @Override
    public String toString() {
        return "SearchResult(content=" + this.content + ", isLastPage=" + this.isLastPage + ")";
    }
}
