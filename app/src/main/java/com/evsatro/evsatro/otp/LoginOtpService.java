package com.evsatro.evsatro.otp;

import kotlin.c.d;

import okhttp3.ad;

import retrofit2.b.c_2;
import retrofit2.b.e;
import retrofit2.b.o;

public interface LoginOtpService {

    @e
    @o(a = "api/2/accounts/cloudmax_request_code/")
    Object requestCode(@c_2(a = "phone") String phone,
            d<? super ad> continuation);

    /**
     * The server field names differ from the Java ones: otpCode is sent as "code" and
     * useRefreshToken as "permanent_auth".
     */
    @e
    @o(a = "api/2/accounts/cloudmax_confirm/")
    Object confirmOtp(@c_2(a = "phone") String phone,
            @c_2(a = "code") String otpCode,
            @c_2(a = "permanent_auth") boolean useRefreshToken,
            @c_2(a = "device_description") String deviceDesc,
            d<? super OtpCodeResponse> continuation);
}
