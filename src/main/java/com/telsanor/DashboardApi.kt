/*
 * Declares the Retrofit calls the dashboard makes: syncing user data, registering a device push
 * token, refreshing SSO tokens, activating cards and fetching companion credentials. Each method
 * sends its argument as the POST body and returns an unstarted Call, which the caller then runs or
 * enqueues.
 */
package com.telsanor

import com.telsanor.model.ActivateCardBodyData
import com.telsanor.model.ActivateCardResponse
import com.telsanor.model.DashboardBodyData
import com.telsanor.model.DashboardDataResponse
import com.telsanor.model.PushDeviceNotificationTokenBodyData
import com.telsanor.model.PushDeviceNotificationTokenDataResponse
import com.telsanor.model.RefreshSSOTokenBodyData
import com.valvaren.model.CompanionCredentialRequest
import com.valvaren.model.CompanionCredentialResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit endpoints; each path is relative to the base URL. Every method but getCredentials returns a nullable Call,
 * so callers must handle null before enqueueing.
 */
interface DashboardApi {
    @POST("v02/sync-user-data")
    fun syncUserData(@Body dashboardBodyData: DashboardBodyData?): Call<DashboardDataResponse>?

    @POST("v02/register-user-device")
    fun registerDeviceToken(@Body pushDeviceNotificationTokenBodyData: PushDeviceNotificationTokenBodyData?): Call<PushDeviceNotificationTokenDataResponse>?

    @POST("v02/refresh-tokens")
    fun refreshTokens(@Body refreshSSOTokenBodyData: RefreshSSOTokenBodyData?): Call<ResponseBody>?

    @POST("v02/activate-cards-with-token")
    fun activateCards(@Body activateCardBodyData: ActivateCardBodyData?): Call<ActivateCardResponse>?

    @POST("getCredentials")
    fun getCredentials(@Body companionCredentialRequest: CompanionCredentialRequest): Call<CompanionCredentialResponse>
}
