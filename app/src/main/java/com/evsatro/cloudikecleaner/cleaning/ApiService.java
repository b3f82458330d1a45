/*
 * Declares the Retrofit calls used by the cleaning clients. One reads folder metadata page by
 * page, with the token sent in a Mountbit-Auth header. One is a bare GET to an absolute URL, used
 * while polling redirects. The last is a form-encoded login that returns an Auth body.
 */
package com.evsatro.cloudikecleaner.cleaning;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import com.evsatro.cloudikecleaner.api.model.Auth;
import com.evsatro.cloudikecleaner.api.model.FilePage;

public interface ApiService {

  @GET("api/2/metadata/{path}")
  Call<FilePage> getMetadata(
          @Header("Mountbit-Auth") String authToken,
          @Path("path") String path,
          @Query("offset") int offset,
          @Query("limit") int limit
  );

  /**
   * A full URL given here replaces the base URL, so a Location header can be fetched exactly as
   * received.
   */
  @GET
  Call<FilePage> getUrl(
          @Url String url
  );

  @POST("api/2/accounts/login/")
  @FormUrlEncoded
  Call<Auth> login(
          @Field("email") String email,
          @Field("password") String password,
          @Field("permanent_auth") boolean permanentAuth,
          @Field("device_description") String deviceDescription
  );
}
