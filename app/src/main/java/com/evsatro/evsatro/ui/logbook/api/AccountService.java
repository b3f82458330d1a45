package com.evsatro.evsatro.ui.logbook.api;

import io.reactivex.n;

import retrofit2.b.f;
import retrofit2.b.i;

public interface AccountService {
    /**
     * The token travels in the Mountbit-Auth header, not in the URL or the body.
     */
    @f(a = "api/2/accounts/get")
    n<AccountView> getAccount(@i(a = "Mountbit-Auth") String token);
}
