/*
 * Retrofit endpoints for the login flow: user check, auto-registration and authentication. Each
 * returns an unstarted Call, and its path resolves against the base URL of the Retrofit instance
 * that creates the service.
 */
package com.login

import okhttp3.MultipartBody

import com.login.model.AuthenticateBodyData
import com.login.model.AuthenticateDataResponse
import com.login.model.AutoRegisterBodyData
import com.login.model.AutoRegisterDataResponse
import com.login.model.CheckUserBodyData
import com.login.model.CheckUserDataResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface AuthService {
    @POST("v02/check-user")
    fun checkUser(@Body bodyData: CheckUserBodyData): Call<CheckUserDataResponse>

    @POST("v02/auto-register")
    fun autoRegister(@Body bodyData: AutoRegisterBodyData): Call<AutoRegisterDataResponse>

    @POST("v02/authenticate-user")
    fun authenticateUser(@Body bodyData: AuthenticateBodyData): Call<AuthenticateDataResponse>

    /**
     * Uses the same path as authenticateUser but sends multipart: the body goes in a part named
     * json, and a null photo part is left out of the request.
     */
    @Multipart
    @POST("v02/authenticate-user")
    fun authenticateUserWithPhoto(
        @Part("json") bodyData: AuthenticateBodyData,
        @Part userPhoto: MultipartBody.Part?
    ): Call<AuthenticateDataResponse>
}
