/*
 * Sends the login-flow requests (a user check, authentication with or without a photo, and three
 * auto-registration variants) and turns each outcome into an event posted through
 * ServiceClientProvider's client. Server-reported failures and HTTP errors are also reported to
 * AnalyticsTracker. Each public method stores the caller's context and callbacks in fields and
 * invokes onLearnMore and onRegisterClicked. It then builds its own OkHttp client and Retrofit
 * instance, fills a request body through a builder and enqueues the call. Every callback first
 * invokes onLoginSuccess, then sorts the result into success, server-reported failure, body-less
 * HTTP reply or transport failure. Context, callbacks and trackingParams live in fields, so a
 * later call replaces what an earlier call's callback reads.
 */
package com.login

import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import analytics.AnalyticsTracker
import app.keyexchange.JwtKeyUtils
import app.prefs.PreferenceStore
import app.resources.StringIds
import android.app.Activity
import android.content.Context
import android.webkit.MimeTypeMap

import com.login.model.AuthenticateBodyData
import com.login.model.AuthenticateDataResponse
import com.login.model.AutoRegisterBodyData
import com.login.model.AutoRegisterDataResponse
import com.login.model.CheckUserBodyData
import com.login.model.CheckUserDataResponse
import com.login.model.PlayIntegrityModel
import com.login.model.UserAuthenticationData
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.ErrorCodeJson
import com.utilities.IDialogPermissionListener
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils

import java.io.File
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

/**
 * No client is kept between calls, so every request method builds a fresh OkHttpClient and
 * Retrofit with the same settings. Changing a timeout, the TLS spec or the converters means
 * editing each method.
 */
class LoginRepository : LoginUrls {

    /**
     * Set from the context on each request. requestStoragePermission dereferences it with !!, so
     * it must hold an Activity when a photo upload fails because its file cannot be read.
     */
    private var activity: Activity? = null
    /**
     * Overwritten by every request method. Most response callbacks read this field when they run,
     * not the context passed to their own call, so an overlapping call changes which context
     * ErrorCodeJson receives.
     */
    private var context: Context? = null
    /**
     * Replaced by every request. A callback from an earlier call invokes onLoginSuccess on
     * whichever listener was stored last.
     */
    private var callbacks: LoginCallbacks? = null
    /**
     * One map is shared by every request and is never cleared. A "status-code" left by an earlier
     * HTTP error is removed before each RESPONSE_EVENT report, and "API" keeps the
     * value from the last failure.
     */
    private val trackingParams = HashMap<String, String>()

    /**
     * The region sent to the server comes from Utils.getRegion(mContext), not from the region
     * argument. A case-insensitive "success" status posts LoginEmailDataResponseEvent, and
     * "failure" posts LoginEmailDataErrorEvent plus a RESPONSE_EVENT. Any other status posts
     * nothing.
     */
    fun checkUser(mContext: Context, isOnline: String?, appVersion: String?, appType: String?, userId: String?, authType: String?, region: String?, callbacks: LoginCallbacks?, deviceType: String?) {
        this.callbacks = callbacks
        this.context = mContext
        // The callbacks!! check throws NullPointerException if null was passed, after only context
        // and callbacks have been assigned. Both hooks run synchronously, before the request is
        // built.
        callbacks!!.onLearnMore()
        this.callbacks!!.onRegisterClicked()
        // A non-null context that is not an Activity makes this cast throw ClassCastException.
        // autoRegisterIdp uses as? and gets null instead.
        activity = this.context as Activity?

        val logging = HttpLoggingInterceptor()
        // BASIC logs each request and response line with URL, status code, timing and body size,
        // but no headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        // Limits TLS connections to versions 1.2 and 1.3 while allowing every cipher suite the
        // platform enables.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        // Connect, read and write may each take up to 20 seconds. With retryOnConnectionFailure
        // off, a dropped or refused connection goes straight to onFailure instead of being
        // retried. The spec list lets OkHttp apply the TLS spec to https base URLs and CLEARTEXT
        // to http ones.
        val client = OkHttpClient.Builder().
                connectTimeout(20, TimeUnit.SECONDS).
                readTimeout(20, TimeUnit.SECONDS).
                writeTimeout(20, TimeUnit.SECONDS).
                retryOnConnectionFailure(false).
                addInterceptor(logging).
                connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT)).
                build()

        // Converter factories are consulted in the order added, so NullOnEmptyConverterFactory
        // gets the first chance at each response body before Gson does.
        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // Besides the explicit values, the builder receives the context and a new PreferenceStore.
        // setDeviceTimezone and setRequestTimestamp take no arguments and fill those fields
        // themselves.
        val data = CheckUserBodyData.CheckUserBodyDataBuilder()
                .setContext(mContext)
                .setRegion(Utils.getRegion(mContext))
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setIdentifier(userId)
                .setIdentifierType(authType)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .build()

        val service = retrofit.create(AuthService::class.java)
        // Creating the Call sends nothing. The request goes out only on enqueue, which returns at
        // once and later invokes exactly one of the two callback methods.
        val call = service.checkUser(data)

        // Retrofit on Android delivers these callbacks on the main thread when no callback
        // executor is set, as here. So the hooks may touch UI, and trackingParams is only changed
        // from that thread.
        call.enqueue(object : Callback<CheckUserDataResponse> {
            override fun onFailure(call: Call<CheckUserDataResponse>?, t: Throwable?) {
                // onLoginSuccess runs on transport failure as well as on every response path,
                // always before the outcome is inspected.
                this@LoginRepository.callbacks!!.onLoginSuccess()
                if (t != null) {
                    Timber.d(t)
                }
                // checkNotNull(t) throws IllegalStateException if t is null. Otherwise the
                // throwable's message, which may itself be null, becomes the error text under code
                // "ENO01".
                ServiceClientProvider.getClient().post(newCheckUserErrorEvent("ENO01", checkNotNull(t).message))
            }

            override fun onResponse(call: Call<CheckUserDataResponse>?, response: Response<CheckUserDataResponse>?) {
                // The hook is called through ?. here, so a null callbacks field is skipped instead
                // of throwing.
                this@LoginRepository.callbacks?.onLoginSuccess()
                val data = response?.body()
                if (data != null) {
                    if (data.status != null) {
                        // Status matching ignores case, so "Success" and "SUCCESS" both count. A
                        // null status, or one that is neither success nor failure, posts no event
                        // and records no analytics.
                        if (data.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(newCheckUserSuccessEvent(data))
                        } else if (data.status.equals("failure", ignoreCase = true)) {
                            // A missing errorCode is sent as an empty string, and errorMessage
                            // passes through as is, possibly null.
                            ServiceClientProvider.getClient().post(newCheckUserErrorEvent(data.errorCode ?: "", data.errorMessage))
                            trackingParams["API"] = "Check User API"
                            // cause holds whatever ErrorCodeJson returns for this code and server
                            // message, resolved with the context field as it stands when the
                            // response arrives.
                            trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                                    this@LoginRepository.context,
                                    data.errorCode ?: "",
                                    data.errorMessage
                            )
                            trackingParams.remove("status-code")
                            AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                        }
                    }
                } else if (response != null) {
                    // A response without a parsed body is reported with the text of
                    // response.raw().code as its code and the HTTP message as its text.
                    ServiceClientProvider.getClient().post(newCheckUserErrorEvent(response.raw().code.toString(), response.message()))
                    trackingParams["API"] = "Check User API"
                    // The HTTP code is handed to ErrorCodeJson in place of a server error code.
                    // For example, a 404 with message "Not Found" looks up "404" with "Not Found"
                    // as the message.
                    trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            this@LoginRepository.context,
                            response.raw().code.toString(),
                            response.message()
                    )
                    trackingParams["status-code"] = response.raw().code.toString()
                    // HTTP_ERROR_EVENT is used only for responses without a parsed body, while
                    // server-reported failures go out as RESPONSE_EVENT.
                    AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingParams)
                } else {
                    // Reached when the response object itself is null. The same fixed text goes
                    // into the posted event and into the analytics cause, under code "ENO01".
                    ServiceClientProvider.getClient().post(newCheckUserErrorEvent("ENO01", "Null response from server"))
                    trackingParams["API"] = "Check User API"
                    trackingParams["cause"] = "Null response from server"
                    trackingParams.remove("status-code")
                    AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                }
            }
        })
    }

    /**
     * Sends credentials, device details and the integrity token. Unlike checkUser, any status
     * other than a case-insensitive "success" is treated as an error. Success posts
     * AuthenticateResponseWrapper, and every error posts LoginCredentials.
     */
    fun authenticateUser(mContext: Context, isOnline: String?, appVersion: String?, appType: String?, authToken: String?, email: String?, deviceId: String?, deviceMake: String?, deviceModel: String?, deviceType: String?, callbacks: LoginCallbacks?, integrityToken: String, region: String) {

        // regionKey starts as region and is replaced by "US" only when region is empty. For
        // example, "" becomes "US" and "DE" stays "DE".
        var regionKey = region
        this.callbacks = callbacks
        this.context = mContext
        callbacks!!.onLearnMore()
        this.callbacks!!.onRegisterClicked()
        activity = this.context as Activity?

        if (region.isEmpty()) {
            regionKey = "US"
        }
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        // Same timeouts, retry setting, logging and connection specs as checkUser, written on one
        // line.
        val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false).addInterceptor(logging).connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT)).build()

        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        // The integrity token is the first value, and the second is always an empty string in this
        // method.
        val playIntegrityModel = PlayIntegrityModel(integrityToken, "")

        val data = AuthenticateBodyData.AuthenticateBodyDataBuilder()
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setRegion(regionKey)
                .setAuthToken(authToken)
                .setAction(email)
                .setDeviceId(deviceId)
                .setDeviceMake(deviceMake)
                .setDeviceModel(deviceModel)
                .setDeviceType(deviceType)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setPlayIntegrityModel(playIntegrityModel)
                .build()

        val service = retrofit.create(AuthService::class.java)
        // The body carries regionKey, so an empty region argument reaches the server as "US".
        val call = service.authenticateUser(data)

        call.enqueue(object : Callback<AuthenticateDataResponse> {
            override fun onFailure(call: Call<AuthenticateDataResponse>?, t: Throwable?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                if (t != null) {
                    Timber.d(t)
                }
                // This posts an authenticate error event, so listeners for authenticate errors
                // also see transport failures from this call.
                ServiceClientProvider.getClient().post(newAuthErrorEvent("ENO01", checkNotNull(t).message, "ENO01"))
            }

            override fun onResponse(call: Call<AuthenticateDataResponse>?, response: Response<AuthenticateDataResponse>?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                // response!! throws NullPointerException for a null response. A body whose status
                // is null posts no event and records no analytics.
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        // Any status other than "success", ignoring case, goes to the error
                        // branch, including "failure", "error" or an empty string.
                        if (response.body()!!.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(newAuthSuccessEvent(response.body()))
                        } else {
                            // Arguments go as status, message, code. A body with status "failure",
                            // message "Bad token" and errorCode "E12" posts
                            // LoginCredentials("failure", "Bad token", "E12").
                            ServiceClientProvider.getClient().post(newAuthErrorEvent(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                            trackingParams["API"] = "Authenticate User API"
                            trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            trackingParams.remove("status-code")
                            AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                        }
                    }
                } else {
                    // Without a body, the status slot is empty and the HTTP code fills the code
                    // slot. A 500 "Internal Server Error" posts ("", "Internal Server Error",
                    // "500").
                    ServiceClientProvider.getClient().post(newAuthErrorEvent("", response.message(), response.raw().code.toString()))
                    trackingParams["API"] = "Authenticate User API"
                    trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.raw().code.toString(), response.message())
                    // This puts the key back after a RESPONSE_EVENT report removed it, so
                    // HTTP_ERROR_EVENT always carries the current code.
                    trackingParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingParams)
                }
            }
        })
    }

    /**
     * Builds the same authentication body as authenticateUser, without the integrity token but
     * with userAuthenticationData, and sends it with the image as a multipart call. imagePath must
     * be non-null. A null path leaves fileBody null, and checkNotNull throws IllegalStateException
     * after both hooks have already run.
     */
    fun authenticateWithPhoto(mContext: Context, isOnline: String?, appVersion: String?, appType: String?, authToken: String?, email: String?, deviceId: String?, deviceMake: String?, deviceModel: String?, deviceType: String?, userAuthenticationData: UserAuthenticationData?, imagePath: String?, callbacks: LoginCallbacks?, region: String) {

        // Same region rule as authenticateUser: an empty region is sent as "US", and any other
        // value is sent unchanged.
        var regionKey = region
        this.callbacks = callbacks
        this.context = mContext
        callbacks!!.onLearnMore()
        this.callbacks!!.onRegisterClicked()
        activity = this.context as Activity?

        if (region == "") {
            regionKey = "US"
        }
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(logging)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        val data = AuthenticateBodyData.AuthenticateBodyDataBuilder()
                .setRegion(regionKey)
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setAction(email)
                .setDeviceId(deviceId)
                .setDeviceMake(deviceMake)
                .setDeviceModel(deviceModel)
                .setDeviceType(deviceType)
                .setUserAuthenticationData(userAuthenticationData)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .setRegion(regionKey)
                .build()

        // For a path ending in IMG.JPG, the extension is lowercased to "jpg", MimeTypeMap maps it
        // to image/jpeg, and the part is sent under field "photo" with filename IMG.JPG. An
        // unknown extension gives a null media type, and the part then carries no Content-Type.
        val fileBody: MultipartBody.Part? = imagePath?.let {
            // The file is not opened here. asRequestBody reads it when OkHttp writes the request,
            // so a missing or unreadable file shows up later as the throwable in onFailure.
            val sourceFile = File(it)
            val requestFileBody = sourceFile.asRequestBody(MimeTypeMap.getSingleton().getMimeTypeFromExtension(sourceFile.extension.lowercase())?.toMediaTypeOrNull())
            MultipartBody.Part.createFormData("photo", sourceFile.name, requestFileBody)
        }

        val service = retrofit.create(AuthService::class.java)
        // The photo part travels alongside the same body object that authenticateUser sends on its
        // own.
        val call = service.authenticateUserWithPhoto(data, checkNotNull(fileBody))

        call.enqueue(object : Callback<AuthenticateDataResponse> {
            override fun onFailure(call: Call<AuthenticateDataResponse>?, t: Throwable?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                // When t is null, nothing is posted and no permission is requested. Only the
                // onLoginSuccess hook has run.
                if (t != null) {
                    // An unreadable photo file leads to asking for storage access
                    if (t.toString().contains("java.io.FileNotFoundException")) {
                        // Throwable.toString begins with the class name, so this matches a
                        // FileNotFoundException raised while reading the photo. In that case no
                        // error event is posted, only the storage permission dialog.
                        requestStoragePermission()
                    } else {
                        // Every other transport failure posts "ENO01" as both status and code, as
                        // in authenticateUser.
                        ServiceClientProvider.getClient().post(newAuthErrorEvent("ENO01", t.message, "ENO01"))
                    }
                }
            }

            override fun onResponse(call: Call<AuthenticateDataResponse>?, response: Response<AuthenticateDataResponse>?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        // Success and error handling below match authenticateUser case for case,
                        // including the null-status branch that posts nothing.
                        if (response.body()!!.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(newAuthSuccessEvent(response.body()))
                        } else {
                            ServiceClientProvider.getClient().post(newAuthErrorEvent(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                            // Recorded under the same API label as authenticateUser, so analytics
                            // reports from the two methods carry identical API values.
                            trackingParams["API"] = "Authenticate User API"
                            trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            trackingParams.remove("status-code")
                            AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                        }
                    }
                } else {
                    // Example: a 413 reply with message "Payload Too Large" posts ("", "Payload
                    // Too Large", "413") and stores "413" as status-code.
                    ServiceClientProvider.getClient().post(newAuthErrorEvent("", response.message(), response.raw().code.toString()))
                    trackingParams["API"] = "Authenticate User API"
                    trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.raw().code.toString(), response.message())
                    trackingParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingParams)
                }
            }
        })
    }

    /**
     * Sends the auto-registration body with token, region, auth token and login source. A
     * case-insensitive "success" posts AutoRegisterResponseWrapper, and any other non-null status
     * posts AutoRegisterDataErrorEvent. Analytics record it under the label "Authenticate User
     * API".
     */
    fun autoRegister(mContext: Context, isOnline: String?, appVersion: String?, appType: String?, authToken: String?, token_id: String?, token_id_type: String?, domain_name: String?, return_url: String?, registration: String?, callbacks: LoginCallbacks?, region_key: String?, login_source: String?) {
        this.callbacks = callbacks
        this.context = mContext
        callbacks!!.onLearnMore()
        this.callbacks!!.onRegisterClicked()
        activity = this.context as Activity?

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false).addInterceptor(logging).connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT)).build()

        // Same Retrofit setup as the other methods, with NullOnEmptyConverterFactory consulted
        // ahead of Gson.
        val retrofit = Retrofit.Builder().baseUrl(Utils.getBaseUrl(mContext)).client(client).addConverterFactory(NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()


        val data = AutoRegisterBodyData.AutoRegisterBodyDataBuilder()
                .setToken(token_id)
                .setRegion(region_key)
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setSource(login_source)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .build()

        val service = retrofit.create(AuthService::class.java)
        val call = service.autoRegister(data)

        call.enqueue(object : Callback<AutoRegisterDataResponse?> {
            override fun onFailure(call: Call<AutoRegisterDataResponse?>?, t: Throwable?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                if (t != null) {
                    Timber.d(t)
                }
                // Transport failures post an empty status with "ENO01" as the code. The
                // authenticate methods instead put "ENO01" in both slots. checkNotNull(t) throws
                // if t is null.
                ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent("", checkNotNull(t).message, "ENO01"))
            }

            override fun onResponse(call: Call<AutoRegisterDataResponse?>?, response: Response<AutoRegisterDataResponse?>?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                // response!! requires a non-null response, and a body with a null status posts
                // nothing here.
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        if (response.body()!!.status.equals("success", ignoreCase = true)) {
                            ServiceClientProvider.getClient().post(newAutoRegisterSuccessEvent(response.body()))
                        } else {
                            // status, errorMessage and errorCode are forwarded from the body in
                            // that order to AutoRegisterDataErrorEvent.
                            ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                            trackingParams["API"] = "Authenticate User API"
                            trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            trackingParams.remove("status-code")
                            AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                        }
                    }
                } else {
                    // Example: a 401 "Unauthorized" posts ("", "Unauthorized", "401") and sets
                    // status-code to "401" before HTTP_ERROR_EVENT is tracked.
                    ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent("", response.message(), response.raw().code.toString()))
                    trackingParams["API"] = "Authenticate User API"
                    trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.raw().code.toString(), response.message())
                    trackingParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingParams)
                }
            }
        })
    }

    /**
     * Uses the same autoRegister endpoint and response handling as autoRegister, but the body
     * carries no auth token. Its parameter order differs from autoRegister: appType and the token
     * come before appVersion. Positional callers must follow this signature exactly.
     */
    fun autoRegisterEmail(mContext: Context, isOnline: String?, appType: String?, token_id_type: String?, token_id: String?, sources: String?, domain_name: String?, return_url: String?, appVersion: String?, registration: String?, email_id: String?, callbacks: LoginCallbacks?, region_key: String?) {
        this.callbacks = callbacks
        this.context = mContext
        callbacks!!.onLearnMore()
        this.callbacks!!.onRegisterClicked()
        activity = this.context as Activity?

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false).addInterceptor(logging).connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT)).build()

        val retrofit = Retrofit.Builder().baseUrl(Utils.getBaseUrl(mContext)).client(client).addConverterFactory(NullOnEmptyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()

        // The builder receives the region, token and sources but not the email, which is used only
        // in the success branch below.
        val data = AutoRegisterBodyData.AutoRegisterBodyDataBuilder()
                .setRegion(region_key)
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setAppType(appType)
                .setToken(token_id)
                .setSource(sources)
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .build()

        val service = retrofit.create(AuthService::class.java)
        val call = service.autoRegister(data)

        call.enqueue(object : Callback<AutoRegisterDataResponse?> {
            override fun onFailure(call: Call<AutoRegisterDataResponse?>?, t: Throwable?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                if (t != null) {
                    Timber.d(t)
                }
                ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent("", checkNotNull(t).message, "ENO01"))
            }

            override fun onResponse(call: Call<AutoRegisterDataResponse?>?, response: Response<AutoRegisterDataResponse?>?) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                if (response!!.body() != null) {
                    if (response.body()!!.status != null) {
                        if (response.body()!!.status.equals("success", ignoreCase = true)) {
                            // The claim lookup runs only when both token_id and email_id pass
                            // Utils.isNull. An exception from getJwtClaim is logged, and the
                            // success event is still posted.
                            if (!Utils.isNull(token_id) && !Utils.isNull(email_id)) {
                                try {
                                    JwtKeyUtils.getJwtClaim(token_id, "email")
                                } catch (e: Exception) {
                                    Timber.d(e)
                                }
                            }
                            ServiceClientProvider.getClient().post(newAutoRegisterSuccessEvent(response.body()))
                        } else {
                            // Same error mapping as autoRegister: the body's status, message and
                            // code are forwarded in that order.
                            ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                            trackingParams["API"] = "Authenticate User API"
                            trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.body()!!.errorCode, response.body()!!.errorMessage)
                            trackingParams.remove("status-code")
                            AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                        }
                    }
                } else {
                    // A body-less reply is handled exactly like autoRegister's, with the HTTP code
                    // as text in both the event and status-code.
                    ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent("", response.message(), response.raw().code.toString()))
                    trackingParams["API"] = "Authenticate User API"
                    trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this@LoginRepository.context, response.raw().code.toString(), response.message())
                    trackingParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingParams)
                }
            }
        })
    }

    /**
     * Calls the same autoRegister endpoint with source and sourceIdp set. Its callbacks take
     * non-null parameters, check isSuccessful, and resolve analytics text with the mContext
     * captured from this call rather than the context field.
     */
    fun autoRegisterIdp(mContext: Context, isOnline: String?, appVersion: String?, appType: String?, token_id: String?, token_id_type: String?, domain_name: String?, return_url: String?, registration: String?, callbacks: LoginCallbacks?, region_key: String?, source: String?, sourceIdp: String?) {
        this.callbacks = callbacks
        this.context = mContext
        callbacks!!.onLearnMore()
        this.callbacks!!.onRegisterClicked()
        // as? yields null for a context that is not an Activity instead of throwing. activity then
        // stays null, which matters only if requestStoragePermission runs.
        this.activity = mContext as? Activity

        // apply sets the level on the interceptor before it is added to the client, giving the
        // same BASIC logging as the other methods.
        val logging = HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BASIC)
        }

        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        val client = OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(logging)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(client)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        val data: AutoRegisterBodyData = AutoRegisterBodyData.AutoRegisterBodyDataBuilder()
                .setToken(token_id)
                .setRegion(region_key)
                .setContext(mContext)
                .setSharedPreferenceData(PreferenceStore())
                .setLanguage(LocaleManager.getLanguage(mContext))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setSource(source)
                .setSourceIdp(sourceIdp)
                .setDeviceTimezone()
                .setRequestTimestamp()
                .build()

        val service = retrofit.create(AuthService::class.java)
        val call = service.autoRegister(data)

        call.enqueue(object : Callback<AutoRegisterDataResponse> {
            override fun onFailure(call: Call<AutoRegisterDataResponse>, t: Throwable) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                // Logged at error level with a fixed message, while the other methods log failures
                // at debug level.
                Timber.e(t, "Auto-registration API call failed")
                // Transport failures post an empty status with code "ENO01", as autoRegister does.
                ServiceClientProvider.getClient().post(newAutoRegisterErrorEvent("", t.message, "ENO01"))
            }

            override fun onResponse(
                    call: Call<AutoRegisterDataResponse>,
                    response: Response<AutoRegisterDataResponse>
            ) {
                this@LoginRepository.callbacks!!.onLoginSuccess()
                // Only 2xx replies with a body reach the status check. Retrofit leaves body() null
                // for non-2xx replies, so those, and 2xx replies with no body, take the HTTP-error
                // branch.
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()!!

                    // With the literal first, a null status compares false. A body with no status
                    // is therefore posted as an error with status "" instead of being dropped.
                    if ("success".equals(responseBody.status, ignoreCase = true)) {
                        ServiceClientProvider.getClient().post(newAutoRegisterSuccessEvent(responseBody))
                    } else {
                        ServiceClientProvider.getClient().post(
                                newAutoRegisterErrorEvent(
                                        responseBody.status ?: "",
                                        responseBody.errorMessage,
                                        responseBody.errorCode
                                )
                        )
                        trackingParams["API"] = "Authenticate User API"
                        trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                                mContext,
                                responseBody.errorCode,
                                responseBody.errorMessage
                        )
                        trackingParams.remove("status-code")
                        AnalyticsTracker.trackEvent(AnalyticsTracker.RESPONSE_EVENT, trackingParams)
                    }
                } else {
                    val errorMessage = response.message()
                    // raw().code is the numeric HTTP status. A 2xx reply with an empty body still
                    // lands here, so its code, such as 204, is reported as the error code.
                    val statusCode = response.raw().code

                    ServiceClientProvider.getClient().post(
                            newAutoRegisterErrorEvent("", errorMessage, statusCode.toString())
                    )
                    trackingParams["API"] = "Authenticate User API"
                    trackingParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                            mContext,
                            statusCode.toString(),
                            errorMessage
                    )
                    // Stored as text, for example "502" for a bad-gateway reply, replacing any
                    // code left by an earlier HTTP error.
                    trackingParams["status-code"] = statusCode.toString()
                    AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, trackingParams)
                }
            }
        })
    }

    /**
     * Called only from checkUser's success branch, which guarantees a non-null body.
     */
    private fun newCheckUserSuccessEvent(response: CheckUserDataResponse): LoginEmailDataResponseEvent {
        return LoginEmailDataResponseEvent(response)
    }

    /**
     * errorCode may be "ENO01", the server's code, the HTTP code as text, or "" when the server
     * sent no code.
     */
    private fun newCheckUserErrorEvent(errorCode: String?, errorMessage: String?): LoginEmailDataErrorEvent {
        return LoginEmailDataErrorEvent(errorCode, errorMessage)
    }

    /**
     * The body is nullable here, and the authenticate callbacks pass response.body() straight
     * through.
     */
    private fun newAuthSuccessEvent(response: AuthenticateDataResponse?): AuthenticateResponseWrapper {
        return AuthenticateResponseWrapper(response)
    }

    /**
     * Parameter order is status, message, code. Transport failures pass "ENO01" for both status
     * and code, so swapped arguments would not show up in that path.
     */
    private fun newAuthErrorEvent(status: String?, errorMessage: String?, errorCode: String?): LoginCredentials {
        return LoginCredentials(status, errorMessage, errorCode)
    }

    /**
     * Wraps the auto-registration body for all three auto-register methods. The body may be null
     * in the type, though callers reach it only after a non-null check.
     */
    private fun newAutoRegisterSuccessEvent(response: AutoRegisterDataResponse?): AutoRegisterResponseWrapper {
        return AutoRegisterResponseWrapper(response)
    }

    /**
     * Status and code are non-null Strings, so callers supply "" where the status is missing, as
     * in the transport and HTTP-error paths.
     */
    private fun newAutoRegisterErrorEvent(status: String, errorMessage: String?, errorCode: String): AutoRegisterDataErrorEvent {
        return AutoRegisterDataErrorEvent(status, errorMessage, errorCode)
    }

    /**
     * Runs only from authenticateWithPhoto's failure path. Each activity!! throws
     * NullPointerException if the last request's context was not an Activity. The title and
     * message are read from the activity's resources, and the constant permission list comes from
     * Constants.
     */
    private fun requestStoragePermission() {
        AskPermission(Constants.storagePermissionsRequired,
            7,
            activity!!,
            true,
            activity!!.resources.getString(StringIds.storagePermissionTitle),
            activity!!.resources.getString(StringIds.writeStoragePermission),
            object : IDialogPermissionListener {
                override fun onDialogDenyPressed() {
                }

                override fun onDialogAllowPressed() {
                }
            }
        )
    }
}
