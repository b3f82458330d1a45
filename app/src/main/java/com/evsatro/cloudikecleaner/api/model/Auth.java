/*
 * Holds an authentication reply that Gson fills from JSON by each field's serialized name. Outside
 * code can read only the token, through getToken. toString prints every field, the token included.
 */
package com.evsatro.cloudikecleaner.api.model;

import com.google.gson.annotations.SerializedName;

public class Auth {

    @SerializedName("token")
    private String mToken;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("expires")
    private long mExpires;

    @SerializedName("created")
    private long mCreated;

    @SerializedName("offer_url")
    private String mOfferUrl;

    @Override
    public String toString() {
        return "Auth{" +
                "mToken='" + mToken + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mExpires=" + mExpires +
                ", mCreated=" + mCreated +
                ", mOfferUrl='" + mOfferUrl + '\'' +
                '}';
    }

    public String getToken() {
        return mToken;
    }
}
