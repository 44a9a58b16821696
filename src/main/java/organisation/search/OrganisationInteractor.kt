/*
 * Sends organisation searches to a remote service through Retrofit and turns each outcome into
 * posted events and analytics records. Each of the three entry points stores its callbacks and
 * context on the instance and invokes onLearnMore and onRegisterClicked. It then builds its own
 * OkHttp client and Retrofit instance, assembles a request body with a builder and enqueues the
 * call without waiting. When the call completes, onLoginSuccess is invoked first. A body whose
 * status equals "success" is posted as a response event through ServiceClientProvider; every other
 * outcome goes through a local sendErrorEvent, which posts an OrganisationErrorEvent and logs to
 * AnalyticsTracker using the shared errorDetails map.
 */
package organisation.search

import analytics.AnalyticsTracker
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import android.content.Context
import app.prefs.PreferenceStore
import app.resources.StringIds
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.zenmedex.model.AdvancedFilters
import com.zenmedex.model.OrganisationBodyData
import com.zenmedex.model.OrganisationBodyForDeepLinkingData
import com.zenmedex.model.OrganisationDataResponse
import com.zenmedex.model.OrganisationDataResponseForDeepLinking
import com.utilities.CountryInfoJson
import com.utilities.ErrorCodeJson
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Holds the callbacks, context and error map of the most recent search; each entry point
 * overwrites view and context, so searches started on one instance share these fields.
 */
class OrganisationInteractor : LoginUrls {
    private var view: LoginCallbacks? = null
    private var context: Context? = null
    /**
     * Reused by every error report: it is cleared, filled with the API name, cause and status
     * code, then copied without its null values before logging.
     */
    private val errorDetails = HashMap<String, Any?>()

    /**
     * Wraps a non-success outcome; status, total, message and code are passed through unchanged,
     * nulls included.
     */
    private fun newSearchResultEvent(status: String?, totalFound: String?, message: String?, errorCode: String?): OrganisationErrorEvent = OrganisationErrorEvent(status, totalFound, message, errorCode)
    private fun newSearchResponseEvent(response: OrganisationDataResponse): OrganisationResponseEvent = OrganisationResponseEvent(response)
    private fun newDeepLinkingResponseEvent(response: OrganisationDataResponseForDeepLinking): DeepLinkingSearchResponseEvent = DeepLinkingSearchResponseEvent(response)

    /**
     * Runs a location or name search with paging values limit and offset passed as strings, plus
     * the device timezone and a request timestamp. It returns at once; results arrive only as
     * posted events.
     */
    fun searchOrganisations(
        mContext: Context,
        trackingId: String?,
        appVersion: String?,
        appType: String?,
        type: String?,
        searchType: String?,
        countryShortName: String?,
        zipApi: String?,
        latitude: String?,
        zip: String?,
        radius: String?,
        unit: String?,
        searchName: String?,
        limit: String?,
        offset: String?,
        userCountryShortName: String?,
        deviceCountryShortName: String?,
        view: LoginCallbacks?,
        region: String?
    ) {
        // The callbacks and context are stored on the instance; the response handlers below use
        // this call's own view and context, so a later search does not redirect them.
        this.view = view
        this.context = mContext
        // Both lifecycle callbacks run before any network object is built; a null view throws
        // NullPointerException here and no request is sent.
        view!!.onLearnMore()
        this.view!!.onRegisterClicked()
        val interceptor = HttpLoggingInterceptor().also {
            // BASIC logs the request line and the response code and size, not headers or bodies.
            it.level = HttpLoggingInterceptor.Level.BASIC
        }
        // Limits TLS connections to versions 1.2 and 1.3 while keeping every cipher suite the
        // platform enables.
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        // A new client is built for each search, with 20 second connect, read and write timeouts;
        // with retries off, a dropped connection reaches onFailure once instead of being retried
        // by OkHttp.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(interceptor)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        // The user's country short name is mapped to a region code that picks the base URL; the
        // region parameter goes only into the request body.
        val locationCode = CountryInfoJson().getDefaultRegionShortCode(mContext, userCountryShortName)
        // Retrofit consults converter factories in the order they were added, so
        // NullOnEmptyConverterFactory is offered each response body before Gson.
        val retrofit = Retrofit.Builder().baseUrl(Utils.getBaseUrl(mContext, locationCode)).client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()
        val data = OrganisationBodyData.OrganisationBodyDataBuilder()
            .setContext(mContext)
            .setSharedPreferenceData(PreferenceStore())
            .setLanguage(LocaleManager.getLanguage(mContext))
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setType(type)
            .setSearchType(searchType)
            .setCountryShortName(countryShortName)
            .setZip(zip)
            .setRadius(radius)
            .setUnit(unit)
            .setSearchName(searchName)
            .setLimit(limit)
            .setOffset(offset)
            .setUserCountryShortName(userCountryShortName)
            .setDeviceCountryShortName(deviceCountryShortName)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .setRegion(region)
            .build()

        val apiService: OrganisationSearchApi = retrofit.create(OrganisationSearchApi::class.java)
        // The same endpoint serves the filtered search; only the body contents differ.
        val call: Call<OrganisationDataResponse?> = apiService.getOrganisations(data)
        call.enqueue(object : Callback<OrganisationDataResponse?> {
            override fun onResponse(call: Call<OrganisationDataResponse?>, response: Response<OrganisationDataResponse?>) {
                view!!.onLoginSuccess()
                // A null body falls through to the "failed" branch rather than throwing.
                val searchData = response.body()
                // Example: HTTP 200 with status "SUCCESS" posts the response event because the
                // comparison ignores case, while HTTP 200 with status "error" goes to
                // sendErrorEvent with category EVENT_API_RESPONSE.
                if (response.isSuccessful && searchData != null) {
                    // orEmpty turns a null status into "", which fails the success check and is
                    // then reported as an empty status.
                    val status = searchData.status.orEmpty()
                    if (status.equals("success", ignoreCase = true)) {
                        ServiceClientProvider.getClient().post(newSearchResponseEvent(searchData))
                    } else {
                        sendErrorEvent(status, totalFoundText(searchData.totalFound), searchData.errorMessage, searchData.errorCode, AnalyticsTracker.EVENT_API_RESPONSE)
                    }
                } else {
                    // Example: HTTP 404 with an empty reason phrase reports status "failed", total
                    // "0", the emptyResponseMessage string and code "404" under EVENT_API_ERROR.
                    sendErrorEvent("failed", "0", if (response.message().isEmpty()) mContext.getString(StringIds.emptyResponseMessage) else response.message(), response.code().toString(), AnalyticsTracker.EVENT_API_ERROR)
                }
            }

            override fun onFailure(call: Call<OrganisationDataResponse?>, t: Throwable) {
                view!!.onLoginSuccess()
                // Only the throwable's message is logged, or a fixed text when it has none; the
                // stack trace is not passed on.
                Timber.tag("OrganisationInteractor").d(t.message ?: "Unknown error")
                // A transport failure such as a timeout has no HTTP code, so the fixed code
                // "ENO01" and the requestFailedMessage string are reported with an empty status.
                sendErrorEvent("", "0", mContext.getString(StringIds.requestFailedMessage), "ENO01", AnalyticsTracker.EVENT_API_ERROR)
            }

            // Posts the error event first and logs analytics second. The cause is looked up from
            // the error code and description by ErrorCodeJson. Null entries are dropped in the
            // copy, so a null errorCode, for example, leaves status-code out of the logged map.
            fun sendErrorEvent(status: String?, totalFound: String, description: String?, errorCode: String?, category: String?) {
                ServiceClientProvider.getClient().post(newSearchResultEvent(status, totalFound, description, errorCode))
                errorDetails.clear()
                errorDetails["API"] = "Organization Search API"
                errorDetails["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, errorCode, description)
                errorDetails["status-code"] = errorCode
                val details = HashMap<String, Any>()
                for ((key, value) in errorDetails) {
                    if (value != null) {
                        details[key] = value
                    }
                }
                AnalyticsTracker.logEvent(category, details)
            }

            // A non-null count is rendered with toString, so 12 becomes "12"; a missing count
            // becomes "0".
            fun totalFoundText(value: Any?): String = value?.toString() ?: "0"
        })
    }

    /**
     * Resolves organisations for a deep link from a token, an institute id and a template id. Here
     * the region parameter chooses the base URL directly and also goes into the body.
     */
    fun searchOrganisationsForDeepLinking(
        mContext: Context,
        trackingId: String?,
        appVersion: String?,
        appType: String?,
        token: String?,
        countryShortName: String?,
        instituteId: String?,
        templateId: String?,
        loginView: LoginCallbacks?,
        region: String?,
        isFromVerify: Boolean
    ) {
        // The field is set from loginView and the callbacks below read the field, so they call
        // whichever view the latest search on this instance stored.
        view = loginView
        this.context = mContext
        loginView!!.onLearnMore()
        view!!.onRegisterClicked()
        val interceptor = HttpLoggingInterceptor().also {
            // BASIC logs only request and response lines, so the token carried in this body is
            // kept out of the logs.
            it.level = HttpLoggingInterceptor.Level.BASIC
        }
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(interceptor)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        val retrofit = Retrofit.Builder().baseUrl(Utils.getBaseUrl(mContext, region)).client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()
        val data = OrganisationBodyForDeepLinkingData.OrganisationBodyForDeepLinkingDataBuilder()
            .setContext(mContext)
            .setRegion(region)
            .setSharedPreferenceData(PreferenceStore())
            .setLanguage(LocaleManager.getLanguage(mContext))
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setToken(token)
            .setTemplateId(templateId)
            .setInstituteId(instituteId)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .build()

        val apiService: OrganisationSearchApi = retrofit.create(OrganisationSearchApi::class.java)
        val call: Call<OrganisationDataResponseForDeepLinking?> = apiService.getOrganisationsForDeepLinking(data)
        call.enqueue(object : Callback<OrganisationDataResponseForDeepLinking?> {
            override fun onResponse(call: Call<OrganisationDataResponseForDeepLinking?>, response: Response<OrganisationDataResponseForDeepLinking?>) {
                view!!.onLoginSuccess()
                val searchData = response.body()
                if (response.isSuccessful && searchData != null) {
                    // statusText maps null to "" only for the comparison; the else branch still
                    // passes the raw status, which may be null, to the error event.
                    val status = statusText(searchData.status)
                    if (status.equals("success", ignoreCase = true)) {
                        ServiceClientProvider.getClient().post(newDeepLinkingResponseEvent(searchData))
                    } else {
                        sendErrorEvent(searchData.status, totalFoundText(searchData.totalFound), searchData.errorMessage, searchData.errorCode, AnalyticsTracker.EVENT_API_RESPONSE)
                    }
                } else {
                    sendErrorEvent("failed", "0", if (response.message().isEmpty()) mContext.getString(StringIds.emptyResponseMessage) else response.message(), response.code().toString(), AnalyticsTracker.EVENT_API_ERROR)
                }
            }

            override fun onFailure(call: Call<OrganisationDataResponseForDeepLinking?>, error: Throwable) {
                view!!.onLoginSuccess()
                // Reported with an empty status and the same fixed code as the plain search.
                sendErrorEvent("", "0", mContext.getString(StringIds.requestFailedMessage), "ENO01", AnalyticsTracker.EVENT_API_ERROR)
            }

            fun sendErrorEvent(status: String?, totalFound: String, description: String?, errorCode: String?, category: String?) {
                ServiceClientProvider.getClient().post(newSearchResultEvent(status, totalFound, description, errorCode))
                errorDetails.clear()
                errorDetails["API"] = "Organization Search API"
                errorDetails["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(mContext, errorCode, description)
                errorDetails["status-code"] = errorCode
                val details = HashMap<String, Any>()
                for ((key, value) in errorDetails) {
                    if (value != null) {
                        details[key] = value
                    }
                }
                AnalyticsTracker.logEvent(category, details)
            }

            // A null status becomes "", which never equals "success".
            fun statusText(status: String?): String = status ?: ""

            fun totalFoundText(value: Any?): String = value?.toString() ?: "0"
        })
    }

    /**
     * Searches with an AdvancedFilters object instead of the separate location and name fields,
     * using the same limit and offset paging. The nullable context is passed as given to the base
     * URL lookup, the language lookup and the body builder.
     */
    fun searchOrganisationsWithFilters(
        context: Context?,
        appType: String?,
        trackingId: String?,
        eventName: String?,
        appVersion: String?,
        defaultCountryShortName: String?,
        advancedFilters: AdvancedFilters?,
        limit: String?,
        offset: String?,
        userCountryShortName: String?,
        loginView: LoginCallbacks?,
        region: String?
    ) {
        // The callbacks read both view and context from the fields, so they use whatever the
        // latest search on this instance stored when the response arrives.
        view = loginView
        this.context = context
        loginView!!.onLearnMore()
        view!!.onRegisterClicked()
        val interceptor = HttpLoggingInterceptor().also {
            it.level = HttpLoggingInterceptor.Level.BASIC
        }
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
            .allEnabledCipherSuites()
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(interceptor)
            .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
            .build()
        val retrofit = Retrofit.Builder().baseUrl(Utils.getBaseUrl(context, region)).client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()
        val data = OrganisationBodyData.OrganisationBodyDataBuilder()
            .setContext(context)
            .setSharedPreferenceData(PreferenceStore())
            .setAppType(appType)
            .setLanguage(LocaleManager.getLanguage(context))
            .setAppVersion(appVersion)
            .setAdvancedFilters(advancedFilters)
            .setLimit(limit)
            .setOffset(offset)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .setRegion(region)
            .build()

        val apiService: OrganisationSearchApi = retrofit.create(OrganisationSearchApi::class.java)
        val call: Call<OrganisationDataResponse?> = apiService.getOrganisations(data)
        call.enqueue(object : Callback<OrganisationDataResponse?> {
            override fun onResponse(call: Call<OrganisationDataResponse?>, response: Response<OrganisationDataResponse?>) {
                view!!.onLoginSuccess()
                val searchData = response.body()
                if (response.isSuccessful && searchData != null) {
                    val status = statusText(searchData.status)
                    if (status.equals("success", ignoreCase = true)) {
                        ServiceClientProvider.getClient().post(newSearchResponseEvent(searchData))
                    } else {
                        sendErrorEvent(status, totalFoundText(searchData.totalFound), searchData.errorMessage, searchData.errorCode, AnalyticsTracker.EVENT_API_RESPONSE)
                    }
                } else {
                    // context!! needs the context field to be non-null when the response arrives.
                    sendErrorEvent("failed", "0", if (response.message().isEmpty()) this@OrganisationInteractor.context!!.getString(StringIds.emptyResponseMessage) else response.message(), response.code().toString(), AnalyticsTracker.EVENT_API_ERROR)
                }
            }

            override fun onFailure(call: Call<OrganisationDataResponse?>, error: Throwable) {
                view!!.onLoginSuccess()
                // Unlike the other two searches, a transport failure here is reported with status
                // "failed" instead of an empty status.
                sendErrorEvent("failed", "0", this@OrganisationInteractor.context!!.getString(StringIds.requestFailedMessage), "ENO01", AnalyticsTracker.EVENT_API_ERROR)
            }

            fun sendErrorEvent(status: String?, totalFound: String, description: String?, errorCode: String?, category: String?) {
                ServiceClientProvider.getClient().post(newSearchResultEvent(status, totalFound, description, errorCode))
                errorDetails.clear()
                errorDetails["API"] = "Organization Search API"
                // The lookup reads the nullable context field rather than a captured parameter.
                errorDetails["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@OrganisationInteractor.context, errorCode, description)
                errorDetails["status-code"] = errorCode
                val details = HashMap<String, Any>()
                for ((key, value) in errorDetails) {
                    if (value != null) {
                        details[key] = value
                    }
                }
                AnalyticsTracker.logEvent(category, details)
            }

            fun statusText(status: String?): String = status ?: ""

            fun totalFoundText(value: Any?): String = value?.toString() ?: "0"
        })
    }
}
