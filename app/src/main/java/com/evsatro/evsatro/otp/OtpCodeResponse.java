/*
 * Holds one login-by-OTP response parsed by Gson, with each field bound to the JSON key in its
 * SerializedName annotation. Gson uses the no-arg constructor when one exists, so keys missing
 * from the JSON keep an empty string or zero. Keys present with an explicit JSON null can still
 * leave a string field null. Only the token and the user id have getters. equals, hashCode and
 * toString cover all ten fields in declaration order.
 */
package com.evsatro.evsatro.otp;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OtpCodeResponse {
    @SerializedName("token")
    private final String token;
    @SerializedName("device_description")
    private final String deviceDescription;
    @SerializedName("created")
    private final long created;
    @SerializedName("expires")
    private final long expires;
    @SerializedName("id")
    private final String id;
    @SerializedName("userid")
    private final long userId;
    @SerializedName("user_eid")
    private final long userEid;
    @SerializedName("login")
    private final String login;
    @SerializedName("name")
    private final String name;
    @SerializedName("offer_url")
    private final String offerUrl;

    /**
     * Each of the six string arguments is checked with Intrinsics and the constructor throws if
     * any is null. The numeric arguments take any value, including negatives.
     */
    public OtpCodeResponse(String token, String device_description, long created, long expires, String id, long userId, long userEid, String login, String name, String offer_url) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(device_description, "device_description");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(login, "login");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(offer_url, "offer_url");
        this.token = token;
        this.deviceDescription = device_description;
        this.created = created;
        this.expires = expires;
        this.id = id;
        this.userId = userId;
        this.userEid = userEid;
        this.login = login;
        this.name = name;
        this.offerUrl = offer_url;
    }

    public final String getToken() {
        return token;
    }

    public final long getUserId() {
        return userId;
    }

    // Each set bit of mask replaces the matching argument with its default value.
    public OtpCodeResponse(String token, String deviceDescription, long created, long expires, String id, long userId, long userEid,  String login, String name, String offerUrl, int mask, DefaultConstructorMarker marker) {
        // Example: mask 3 has bits 1 and 2 set, so token and deviceDescription become "" and the
        // other eight arguments pass through as given. The marker argument is never read.
        this((mask & 1) != 0 ? "" : token, (mask & 2) != 0 ? "" : deviceDescription, (mask & 4) != 0 ? 0L : created, (mask & 8) != 0 ? 0L : expires, (mask & 16) != 0 ? "" : id, (mask & 32) != 0 ? 0L : userId, (mask & 64) != 0 ? 0L : userEid, (mask & 128) != 0 ? "" : login, (mask & 256) != 0 ? "" : name, (mask & 512) != 0 ? "" : offerUrl);
    }

    public OtpCodeResponse() {
        // 1023 is 1+2+4+…+512, so all ten bits are set and every argument is replaced by its
        // default. The nulls passed here therefore never reach the null checks in the primary
        // constructor.
        this(null, null, 0L, 0L, null, 0L, 0L, null, null, null, 1023, null);
    }

    /**
     * The identity check answers true at once. Any non-OtpCodeResponse gives false. Otherwise
     * string fields are compared null-safely with Intrinsics.areEqual and long fields with ==.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof OtpCodeResponse) {
                OtpCodeResponse other = (OtpCodeResponse) o;
                if (Intrinsics.areEqual((Object) token, (Object) other.token) && Intrinsics.areEqual((Object) deviceDescription, (Object) other.deviceDescription) && created == other.created && expires == other.expires && Intrinsics.areEqual((Object) id, (Object) other.id) && userId == other.userId && userEid == other.userEid && Intrinsics.areEqual((Object) login, (Object) other.login) && Intrinsics.areEqual((Object) name, (Object) other.name) && Intrinsics.areEqual((Object) offerUrl, (Object) other.offerUrl)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in declaration order as hash = hash*31 + fieldHash. A null string counts as
     * 0 and longs go through Long.hashCode. Because it uses exactly the fields equals compares,
     * equal objects get equal hashes.
     */
    public int hashCode() {
        String token = this.token;
        int tokenHash = (token != null ? token.hashCode() : 0) * 31;
        String deviceDescription = this.deviceDescription;
        int deviceHash = (((tokenHash + (deviceDescription != null ? deviceDescription.hashCode() : 0)) * 31 + Long.hashCode(created)) * 31 + Long.hashCode(expires)) * 31;
        String id = this.id;
        int idHash = (((deviceHash + (id != null ? id.hashCode() : 0)) * 31 + Long.hashCode(userId)) * 31 + Long.hashCode(userEid)) * 31;
        String login = this.login;
        int loginHash = (idHash + (login != null ? login.hashCode() : 0)) * 31;
        String name = this.name;
        int nameHash = (loginHash + (name != null ? name.hashCode() : 0)) * 31;
        String offerUrl = this.offerUrl;
        return nameHash + (offerUrl != null ? offerUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The labels use the JSON key names, not the Java field names, and the output starts with
        // OtpCodeResp.
        return "OtpCodeResp(token=" + token + ", device_description=" + deviceDescription + ", created=" + created + ", expires=" + expires + ", id=" + id + ", userid=" + userId + ", user_eid=" + userEid +", login=" + login + ", name=" + name + ", offer_url="  + offerUrl + ')';
    }
}
