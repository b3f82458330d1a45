/*
 * Holds the subscription page settings read from JSON with Gson: a base URL plus lists of anchor
 * and query parameter names under the keys "url", "anchor" and "GET". The no-argument constructor
 * fills in defaults through the mask constructor, and equals, hashCode and toString compare and
 * print all three fields.
 */
package com.evsatro.evsatro.subscriptions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionParams {
   @SerializedName("url")
   private final String url;
   @SerializedName("anchor")
   private final List<String> anchorParams;
   @SerializedName("GET")
   private final List<String> queryParams;

   public SubscriptionParams(String url, List<String> anchorParams, List<String> queryParams) {
      this.url = url;
      this.anchorParams = anchorParams;
      this.queryParams = queryParams;
   }

   public final String getUrl() {
      return this.url;
   }

   // Bits of mask select the arguments that fall back to their defaults
   public SubscriptionParams(String url, List anchorParams, List queryParams, int mask, DefaultConstructorMarker marker) {
      // With mask 7 (1|2|4) every argument is replaced: url becomes an empty string and both lists
      // become empty.
      this((mask & 1) != 0 ? "" : url, (mask & 2) != 0 ? CollectionsKt.emptyList() : anchorParams,
            (mask & 4) != 0 ? CollectionsKt.emptyList() : queryParams);
   }

   public final List<String> getAnchorParams() {
      return this.anchorParams;
   }

   public final List<String> getQueryParams() {
      return this.queryParams;
   }

   public SubscriptionParams() {
      // Gson can build objects through this constructor, so keys missing from the JSON keep these
      // defaults instead of null.
      this((String)null, (List)null, (List)null, 7, (DefaultConstructorMarker)null);
   }

   @Override
   public boolean equals(Object other) {
      // The same reference is equal at once; otherwise only another SubscriptionParams whose url
      // and both lists are null-safe equal is.
      if (this != other) {
         if (other instanceof SubscriptionParams) {
            SubscriptionParams params = (SubscriptionParams)other;
            if (Intrinsics.areEqual(this.url, params.url) && Intrinsics.areEqual(this.anchorParams, params.anchorParams) && Intrinsics.areEqual(this.queryParams, params.queryParams)) {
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
      String url = this.url;
      // A null field counts as 0: a null url with two empty lists, each hashing to 1, gives
      // (0*31+1)*31+1 = 32.
      int result = (url != null ? url.hashCode() : 0) * 31;
      List<String> anchorParams = this.anchorParams;
      result = (result + (anchorParams != null ? anchorParams.hashCode() : 0)) * 31;
      List<String> queryParams = this.queryParams;
      return result + (queryParams != null ? queryParams.hashCode() : 0);
   }

   @Override
   public String toString() {
      return "SubscriptionParams(url=" + this.url + ", anchorParams=" + this.anchorParams + ", queryParams=" + this.queryParams + ")";
   }
}
