/*
 * Declares the Retrofit GET that fetches the account's sizes, authenticated through a token
 * header.
 */
package com.evsatro.evsatro.ui.logbook.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;

public interface AccountService {
    @GET("api/2/accounts/get")
    Observable<AccountView> getAccount(@Header("Mountbit-Auth") String token);
}
