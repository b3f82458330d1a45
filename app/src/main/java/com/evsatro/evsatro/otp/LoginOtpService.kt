package com.evsatro.evsatro.otp

import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginOtpService {

    @FormUrlEncoded
    @POST("api/2/accounts/cloudmax_request_code/")
    suspend fun requestCode(@Field("phone") phone: String): ResponseBody

    /**
     * The server field names differ from the Kotlin ones: otpCode is sent as "code" and
     * useRefreshToken as "permanent_auth".
     */
    @FormUrlEncoded
    @POST("api/2/accounts/cloudmax_confirm/")
    suspend fun confirmOtp(@Field("phone") phone: String,
            @Field("code") otpCode: String,
            @Field("permanent_auth") useRefreshToken: Boolean,
            @Field("device_description") deviceDesc: String): OtpCodeResponse
}
