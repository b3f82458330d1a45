/*
 * Models a server response about an update, filled by Gson: a state string, created and updated
 * timestamps kept as strings, a nested result holding a numeric status and a code, and a links
 * block holding a self link. Callers check isDone to see whether the state is "done", and
 * getUpdateId to pull the update's id out of the self link's href. Equality and hashing cover
 * every field and recurse into the nested Links and UpdateResult types.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UpdateResp {

    @SerializedName("state")
    private String state;

    @SerializedName("created")
    private String createdAt;

    @SerializedName("updated")
    private String updatedAt;

    @SerializedName("result")
    private UpdateResult result;

    @SerializedName("_links")
    private Links links;

    public final String getState() {
        return state;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final UpdateResult getResult() {
        return result;
    }

    /**
     * Derives the id from the self href: it keeps the text after the first "updates/" and then
     * drops one trailing slash. For example, ".../updates/abc/" gives "abc". If "updates/" is
     * absent, the whole href is kept, because it is passed as the fallback value. Returns an empty
     * string when links, self or href is null, so callers never get null.
     */
    public final String getUpdateId() {
        String self = null;
        String self2 = null;
        if (links != null) {
            LinkDto self1 = links.getSelf();
            if (self1 != null) {
                self = self1.getHref();
            }
            if (self != null) {
                String replace = StringsKt.substringAfter(self, "updates/", self);
                if (replace != null) {
                    self2 = StringsKt.removeSuffix(replace, (CharSequence) "/");
                }
            }
        }
        if (self2 == null) {
            return "";
        }
        return self2;
    }

    /**
     * The comparison is null-safe, so a missing state counts as not done.
     */
    public final boolean isDone() {
        return Intrinsics.areEqual(state, "done");
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof UpdateResp) {
                UpdateResp updateResp = (UpdateResp) o;
                if (Intrinsics.areEqual(state, updateResp.state) && Intrinsics.areEqual(createdAt, updateResp.createdAt) && Intrinsics.areEqual(updatedAt, updateResp.updatedAt) && Intrinsics.areEqual(result, updateResp.result) && Intrinsics.areEqual(links, updateResp.links)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String str = state;
        int i = 0;
        // Combines all five fields in declaration order with the multiplier 31, using 0 for each
        // null field.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = createdAt;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = updatedAt;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        UpdateResult updateResult = result;
        int hashCode4 = (hashCode3 + (updateResult != null ? updateResult.hashCode() : 0)) * 31;
        Links links2 = links;
        if (links2 != null) {
            i = links2.hashCode();
        }
        return hashCode4 + i;
    }

    public String toString() {
        return "BookUpdateResp(state=" + state + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ", result=" + result + ", links=" + links + ")";
    }

    public static final class Links {
        @SerializedName("self")
        private final LinkDto self;

        /**
         * Passes mask 1 to the marker constructor, which leaves self null.
         */
        public Links() {
            this(null, 1, null);
        }

        public Links(LinkDto linkDto) {
            this.self = linkDto;
        }

        /**
         * Bit 1 of the mask selects the default: when it is set, the given link is ignored and
         * self becomes null.
         */
        public Links(LinkDto linkDto, int i, DefaultConstructorMarker marker) {
            this((i & 1) != 0 ? null : linkDto);
        }

        public final LinkDto getSelf() {
            return this.self;
        }

        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof Links) {
                    Links links = (Links) o;
                    if (Intrinsics.areEqual(this.self, links.self)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public int hashCode() {
            LinkDto linkDto = this.self;
            if (linkDto != null) {
                return linkDto.hashCode();
            }
            return 0;
        }

        public String toString() {
            return "Links(self=" + this.self + ")";
        }
    }

    /**
     * Holds the outcome of the update as a numeric status and a code string; equality and hashing
     * use both.
     */
    public static final class UpdateResult {

        @SerializedName("code")
        private String code;

        @SerializedName("status")
        private int status;

        public final int getStatus() {
            return status;
        }

        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof UpdateResult) {
                    UpdateResult updateResult = (UpdateResult) o;
                    if (status == updateResult.status && Intrinsics.areEqual(code, updateResult.code)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public int hashCode() {
            // Example: status 200 with a null code hashes to 6200.
            int i = status * 31;
            String str = code;
            return i + (str != null ? str.hashCode() : 0);
        }

        public String toString() {
            return "Result(status=" + status + ", code=" + code + ")";
        }
    }
}
