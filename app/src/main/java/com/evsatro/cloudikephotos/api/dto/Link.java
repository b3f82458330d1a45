package com.evsatro.cloudikephotos.api.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A HAL link of a response: its address, and whether that address is a template.
 */
public final class Link {
    @SerializedName("href")
    private String href;
    @SerializedName("templated")
    private boolean templated;

    public final String getHref() {
        return this.href;
    }

    public final String getUrl() {
        return this.href;
    }

    @Override
    public String toString() {
        return "Link(href=" + this.href + ", templated=" + this.templated + ")";
    }
}
