/*
 * Immutable response body describing a server-side task: a state string and an optional result
 * URL, read from the Gson keys state and result_url. The nested State enum gives the string form
 * of each known state, while the state field itself stays a raw String. Equality and hashing cover
 * both fields, and a null resultUrl counts as hash 0.
 */
package com.evsatro.cloudikefiles.api.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TaskStatus {
    @SerializedName("state")
    private final String state;
    @SerializedName("result_url")
    private final String resultUrl;

    /**
     * Only state is checked here, so state must be non-null but resultUrl may be null.
     */
    public TaskStatus(String state, String resultUrl) {
        Intrinsics.checkNotNullParameter(state, "state");
        this.state = state;
        this.resultUrl = resultUrl;
    }

    public final String getState() {
        return this.state;
    }

    // Applies the default values for the arguments flagged in mask.
    public TaskStatus(String state, String resultUrl, int mask, DefaultConstructorMarker marker) {
        // Bit 1 defaults state and bit 2 defaults resultUrl, each to the empty string.
        this((mask & 1) != 0 ? "" : state, (mask & 2) != 0 ? "" : resultUrl);
    }

    public final String getResultUrl() {
        return this.resultUrl;
    }

    /**
     * Mask 3 defaults both fields, giving an empty state and an empty resultUrl.
     */
    public TaskStatus() {
        this(null, null, 3, null);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TaskStatus) {
                TaskStatus status = (TaskStatus) other;
                if (Intrinsics.areEqual((Object) this.state, (Object) status.state) && Intrinsics.areEqual((Object) this.resultUrl, (Object) status.resultUrl)) {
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
        String value = this.state;
        int resultUrlHash = 0;
        int stateHash;
        if (value != null) {
            stateHash = value.hashCode();
        } else {
            stateHash = 0;
        }

        value = this.resultUrl;
        if (value != null) {
            resultUrlHash = value.hashCode();
        }

        // With a null resultUrl the second term stays 0, so the hash is just the state's hash
        // times 31.
        return stateHash * 31 + resultUrlHash;
    }

    @Override
    public String toString() {
        return "TaskStatus(state=" + this.state + ", resultUrl=" + this.resultUrl + ")";
    }

    public enum State {
        /**
         * NOT_STARTED maps to the empty string, the same value that a defaulted state receives.
         */
        NOT_STARTED {
            @Override
            public String getValue() {
                return "";
            }
        },
        STARTED {
            @Override
            public String getValue() {
                return "started";
            }
        },
        DONE {
            @Override
            public String getValue() {
                return "done";
            }
        },
        ERROR {
            @Override
            public String getValue() {
                return "error";
            }
        };

        public abstract String getValue();
    }
}
