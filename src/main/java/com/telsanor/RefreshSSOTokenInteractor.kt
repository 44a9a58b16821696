/*
 * Refreshes the stored SSO tokens by sending the given tokens with app and device details, then
 * reconciling the local token table with the reply. refreshSsoToken builds a fresh OkHttp client
 * and Retrofit instance and enqueues the DashboardApi call; the callback reads the body as raw
 * text, drops anything before the first '{' and parses the rest into RefreshSSOTokenDataResponse.
 * A "success" status posts a RefreshSSOTokenDataHolder and then, for each returned entry, deletes
 * tokens coded "INVALID" and stores the rest with a computed timeout. A non-success status, an
 * empty or unparseable body and a transport failure each post a RefreshSSOTokenErrorEvent through
 * ServiceClientProvider.getClient().
 */
package com.telsanor


import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.ResponseBody
import android.content.Context

import app.prefs.PreferenceStore

import com.telsanor.model.RefreshSSOTokenBodyData.RefreshSSOTokenBodyDataBuilder
import com.telsanor.model.RefreshSSOTokenDataResponse
import com.telsanor.model.submodel.Data
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.login.SsoProvider
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import com.utilities.UtilsNew

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class RefreshSSOTokenInteractor : LoginUrls {
    private val eventParams = HashMap<String, String>()

    /**
     * A null status or message becomes "" in the event, which is how the parse-error and
     * empty-body paths, both passing null, reach subscribers.
     */
    private fun newErrorEvent(
        status: String?,
        errorMessage: String?,
        errorCode: String
    ): RefreshSSOTokenErrorEvent {
        // Log the error details here
        Timber.tag("RefreshSSOTokenInteractor")
            .d("refreshSSOTokenErrorEvent: %s " + status + " " + errorMessage + " " + errorCode)
        return RefreshSSOTokenErrorEvent(status ?: "", errorMessage ?: "", errorCode)
    }

    /**
     * Only called after a "success" status, so the response passed in is the parsed, non-null
     * object.
     */
    private fun newResponseEvent(response: RefreshSSOTokenDataResponse?): RefreshSSOTokenDataHolder {
        // Log the response details here
        Timber.tag("RefreshSSOTokenInteractor").d("refreshSSOTokenResponseEvent: %s " + response?.status)
        return RefreshSSOTokenDataHolder(response)
    }

    fun refreshSsoToken(
        context: Context?,
        silentModeStatus: String?,
        appVersion: String?,
        appType: String?,
        subApp: String?,
        tokens: ArrayList<String>?,
        deviceToken: String?,
        accountNum: String?,
        notificationModeStatus: String?,
        pushKitToken: String?,
        deviceId: String?,
        uuid: String?,
        databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo?,
        region: String?
    ) {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()

        // Same transport setup as the push-token request, rebuilt on every call: TLS 1.2 and 1.3,
        // 20-second timeouts and no retry on connection failure.
        val client = OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()

        // The reply is requested as a raw ResponseBody, which Retrofit returns unconverted, so
        // this lenient Gson never parses it; parsing happens later with a separate default Gson.
        val gson = GsonBuilder()
            .setLenient()
            .create()

        val retrofitExp = Retrofit.Builder()
            .baseUrl(Utils.getBaseUrl(context))
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // The account number is what setUserToken receives.
        val refreshSSOTokenBodyData = RefreshSSOTokenBodyDataBuilder()
            .setContext(context)
            .setSharedPreferenceData(PreferenceStore())
            .setLanguage(LocaleManager.getLanguage(context))
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setSubApp(subApp)
            .setTokens(tokens)
            .setDeviceToken(deviceToken)
            .setUserToken(accountNum)
            .setDeviceTimezone()
            .setRegion(region)
            .setRequestTimestamp()
            .build()

        val dashboardApi = retrofitExp.create(DashboardApi::class.java)
        val call = dashboardApi.refreshTokens(refreshSSOTokenBodyData)

        // A null call from refreshTokens skips enqueue, so no event is posted; otherwise the
        // method returns before the reply arrives.
        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // Retrofit leaves body() null for non-2xx statuses, so a 401 reply ends in the
                // "Empty response" branch with code "401".
                val refreshTokensDataResponse = response.body()

                // ⭐️ STEP 1: Get the raw body as a string
                val rawJsonString = refreshTokensDataResponse?.string()

                // string() has already read and closed the body, so only rawJsonString can be used
                // from here on.
                if (rawJsonString != null) {
                    try {
                        // ⭐️ STEP 2: Find the index of the primary JSON object
                        val jsonStartIndex = rawJsonString.indexOf('{')

                        // Example: for xyz{"status":"success"} the first '{' is at index 3, and
                        // parsing starts there with the prefix dropped.
                        if (jsonStartIndex != -1) {
                            // ⭐️ STEP 3: Extract the clean JSON substring
                            val cleanJsonString = rawJsonString.substring(jsonStartIndex)

                            // ⭐️ STEP 4: Parse the CLEAN string with GSON
                            val gson = Gson()
                            // This is a fresh default Gson, not the lenient one above; its syntax
                            // errors go to the JsonSyntaxException handler.
                            val refreshSSOTokenDataResponse = gson.fromJson(cleanJsonString, RefreshSSOTokenDataResponse::class.java)

                            // equals with ignoreCase returns false for a null status, so a missing
                            // status takes the failure branch: a 200 reply without one posts ("",
                            // message, "200").
                            if (refreshSSOTokenDataResponse.status.equals("success", ignoreCase = true)) {
                                Timber.tag("RefreshSSOToken").d("Token refresh successful: ${refreshSSOTokenDataResponse.message}")
                                // The success event goes out before any database change, that is,
                                // before the token rows are updated.
                                ServiceClientProvider.getClient().post(newResponseEvent(refreshSSOTokenDataResponse))
                                // With a null context the helper is null and the safe calls below
                                // skip every delete and insert, though the success event has
                                // already been posted.
                                val databaseHelper: DatabaseHelperDashBoardInfo? = context?.let { DatabaseHelperDashBoardInfo.getInstance(it.applicationContext) }
                                // A null data list means no entries are processed.
                                refreshSSOTokenDataResponse.data?.forEach { tokenData: Data? ->
                                    Timber.tag("RefreshSSOToken").d("Processing token for institution: ${tokenData?.institutionId}")
                                    Timber.tag("RefreshSSOToken").d("Token: <redacted>")
                                    Timber.tag("RefreshSSOToken").d("Code: ${tokenData?.code}")
                                    Timber.tag("RefreshSSOToken").d("Email: ${tokenData?.email}")
                                    Timber.tag("RefreshSSOToken").d("Region: ${tokenData?.retryInterval}")
                                    // Unlike the status check, this match is case-sensitive; a
                                    // null entry or null code compares false and falls to the
                                    // update branch, whose completeness check then skips it.
                                    if (tokenData?.code.equals("INVALID")) {
                                        Timber.tag("RefreshSSOToken").d("Token is invalid, deleting from database")
                                        // Removes the row matched by the entry's institution ID
                                        // and email as received.
                                        databaseHelper?.deleteSsoToken(tokenData?.institutionId, tokenData?.email)
                                    } else {
                                        Timber.d("Token is valid, updating database")
                                        // The timeout is now plus retryInterval in seconds, so
                                        // 1000 plus 300 gives 1300; an entry without an interval or
                                        // email is skipped.
                                        val retryInterval = tokenData?.retryInterval
                                        val email = tokenData?.email
                                        // These checks also smart-cast the values to non-null,
                                        // which lets the sum and email.lowercase() below work
                                        // without null handling.
                                        if (tokenData == null || retryInterval == null || email == null) {
                                            Timber.tag("RefreshSSOToken").e("Token entry incomplete, skipping")
                                            return@forEach
                                        }
                                        val tokenTimeoutTime = UtilsNew.getCurrentTimeSeconds() + retryInterval
                                        Timber.tag("RefreshSSOToken").d("Token retry interval: ${tokenData.retryInterval}")
                                        // The row stores the method's region argument rather than
                                        // a value from the entry, the timeout as a string and
                                        // SsoProvider.SSO.value as the provider; the third
                                        // argument is always "".
                                        Timber.tag("RefreshSSOToken").d("Token expiry time: $tokenTimeoutTime")

                                            // The email is lowercased before storing.
                                            databaseHelper?.insertIntoSOSDetailTable(
                                                tokenData.institutionId,
                                                tokenData.token,
                                                "",
                                                email.lowercase(),
                                                tokenData.code,
                                                tokenTimeoutTime.toString(),
                                                region,
                                                SsoProvider.SSO.value
                                            )
                                        }
                                }
                            } else {
                                // The body was non-null, so the code posted here is the 2xx HTTP
                                // status, not a server error code.
                                Timber.tag("RefreshSSOToken").e("API returned failure status: ${refreshSSOTokenDataResponse.status}")
                                ServiceClientProvider.getClient().post(newErrorEvent(refreshSSOTokenDataResponse.status, refreshSSOTokenDataResponse.message, response.code().toString()))
                            }

                        } else {
                            // A response without any '{' is reported as malformed JSON
                            throw JsonSyntaxException("No JSON object found in response.")
                        }

                    } catch (e: JsonSyntaxException) {
                        // Catch any remaining parsing errors, like a malformed JSON string
                        Timber.tag("RefreshSSOToken").e("Failed to parse cleaned JSON (length %d)", rawJsonString.length)
                        // A body with no '{' and any Gson syntax error both end here with the
                        // fixed message "Malformed JSON".
                        ServiceClientProvider.getClient().post(newErrorEvent(null, "Malformed JSON", response.code().toString()))
                    }
                } else {
                    // This handles a null response body
                    Timber.tag("RefreshSSOToken").e("Response body is null")
                    ServiceClientProvider.getClient().post(newErrorEvent(null, "Empty response", response.code().toString()))
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.tag("RefreshSSOToken").e(t, "API call failed")
                // Transport errors post "ENO01" as in the push-token flow; a null exception
                // message becomes "" through newErrorEvent.
                ServiceClientProvider.getClient().post(newErrorEvent(null, t.message, "ENO01"))
            }
        })
    }
}
