/*
 * Builds a profile-update request, sends it through Retrofit and reports the outcome as events and
 * analytics. Each updateProfile call stores the view, context and activity casts in fields, builds
 * a fresh HTTP client, picks the base URL and request body by the action name, attaches an
 * optional photo, and enqueues the call. The callbacks read those fields when the call completes.
 * On a success status they post a ProfileResponseHolder, otherwise a ProfileErrorEvent, and API or
 * HTTP errors are also tracked. A second call before the first completes replaces the fields that
 * the first call's callbacks read.
 */
package profile.update

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.webkit.MimeTypeMap
import androidx.fragment.app.FragmentActivity
import app.prefs.PreferenceStore
import app.resources.StringIds
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.cytalor.model.ProfileBody
import com.cytalor.model.ProfileDataResponse
import com.cytalor.model.submodel.MigrationInfo
import com.cytalor.model.submodel.UserProfileBody
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.ErrorCodeJson
import com.utilities.IDialogPermissionListener
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.Utils
import com.utilities.UtilsNew
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class UpdateUserProfile : LoginUrls{
    /**
     * Replaced on every updateProfile call; the success callback uses it to edit the stored
     * MIGRATED_INFO map.
     */
    private var sharedPreferenceData: PreferenceStore? = null
    private var context: Context? = null
    /**
     * Callbacks from the latest updateProfile call; the enqueued callbacks read this field, not
     * the parameter.
     */
    private var view: LoginCallbacks? = null
    private var photoFile: File? = null
    private var photoPart: MultipartBody.Part? = null
    /**
     * Keys "API", "cause" and "status-code" are overwritten in place, so values from one call stay
     * in the map for the next event.
     */
    private val analyticsParams = HashMap<String, String>()
    /**
     * activity and fragment are the same object as context; askStoragePermission dereferences both
     * with !!, so updateProfile must have set them first.
     */
    private var activity: Activity? = null
    private var fragment: FragmentActivity? = null

    /**
     * Maps a null response to null; onResponse only calls this after checking that the body is
     * non-null.
     */
    private fun newResponseHolder(response: ProfileDataResponse?): ProfileResponseHolder? {
        return if (response != null) {
            ProfileResponseHolder(response)
        } else null
    }

    /**
     * A null message, error message or code is passed on as an empty string.
     */
    private fun createErrorInfo(message: String?, errorMessage: String?, errorCode: String?): ProfileErrorEvent {
        return ProfileErrorEvent(message ?: "", errorMessage ?: "", errorCode ?: "")
    }

    /**
     * Requests Constants.storagePermissionsRequired with request code 7, showing a title and
     * message from string resources; both dialog handlers are empty, so the update is not resent
     * after the user answers.
     */
    private fun askStoragePermission() {
        //Ask for SD card permissions at Runtime.
        AskPermission(
                Constants.storagePermissionsRequired, 7,
                fragment!!, true, activity!!.resources.getString(StringIds.STORAGE_PERMISSION_TITLE),
                activity!!.resources.getString(StringIds.WRITE_STORAGE_PERMISSION),
                object : IDialogPermissionListener {
                    override fun onDialogAllowPressed() {
                    }

                    override fun onDialogDenyPressed() {
                    }
                })
    }

    /**
     * The button_Type argument becomes the body's user token and auth becomes its device token;
     * migrationInfo and its regions must be non-null when mAction is "update-migration-info"; a
     * non-null mContext must be a FragmentActivity or the casts throw.
     */
    fun updateProfile(mContext: Context?, appId: String?, appVersion: String?, appType: String?,
                      button_Type: String?, auth: String?, mAction: String, user: UserProfileBody?,
                      imagePath: String?, sourceImage: String?, photoUri: String?,
                      view: LoginCallbacks?, region: String, migrationInfo:MigrationInfo? = null) {
        this.view = view
        context = mContext
        sharedPreferenceData = PreferenceStore()
        // onLearnMore and onRegisterClicked run before the request; onLoginSuccess runs when it
        // completes.
        if (view != null) {
            view.onLearnMore()
            view.onRegisterClicked()
        }
        activity = mContext as Activity?
        fragment = mContext as FragmentActivity?
        val logging = HttpLoggingInterceptor()
        // BASIC logs only request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
        // Limits TLS to 1.2 and 1.3 with all enabled cipher suites; CLEARTEXT is also listed
        // below, so plain http base URLs still connect.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2,
                        TlsVersion.TLS_1_3)
                .allEnabledCipherSuites()
                .build()

        // With retries off, a dropped connection goes straight to onFailure instead of being
        // attempted again.
        val okClient = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(logging)
                .connectionSpecs(listOf(spec, ConnectionSpec.CLEARTEXT))
                .build()
        // Retrofit asks converter factories in the order they were added, so
        // NullOnEmptyConverterFactory is consulted before Gson.
        var retrofit = Retrofit.Builder()
                .baseUrl(Utils.getBaseUrl(mContext))
                .client(okClient)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // The migration action replaces the client's base URL with the one for the migration
        // source region.
        if (mAction.equals("update-migration-info", ignoreCase = true)){
            retrofit = Retrofit.Builder()
                    .baseUrl(Utils.getBaseUrl(mContext,migrationInfo!!.mMigrationRegions!!.mSource))
                    .client(okClient)
                    .addConverterFactory(NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
        }

        // Actions compare case-insensitively: "unlink-photo" sends the image path and thumbnail,
        // the migration action sends migrationInfo, and any other action sends either the user's
        // token and source or the whole user object.
        val body: ProfileBody?
        if (mAction.equals("unlink-photo", ignoreCase = true)) {
            body = ProfileBody.ProfileBodyBuilder()
                    .setContext(mContext)
                    .setSharedPreferenceData(PreferenceStore())
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setUserToken(button_Type)
                    .setSourceIdp(UtilsNew.getCurrentSourceIdp())
                    .setAction(mAction)
                    .setDeviceToken(auth)
                    .setDeviceTimezone()
                    .setRequestTimestamp()
                    .setLanguage(LocaleManager.getLanguage(context))
                    .setImagePath(imagePath)
                    .setThumpImage(sourceImage)
                    .setRegion(region)
                    .build()
        }else if (mAction.equals("update-migration-info", ignoreCase = true)){
           body = ProfileBody.ProfileBodyBuilder()
                    .setContext(mContext)
                    .setSharedPreferenceData(PreferenceStore())
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setUserToken(button_Type)
                    .setSourceIdp(UtilsNew.getCurrentSourceIdp())
                    .setAction(mAction)
                   .setMigrationInfo(migrationInfo!!)
                    .setDeviceToken(auth)
                    .setLanguage(LocaleManager.getLanguage(context))
                    .setDeviceTimezone()
                    .setRequestTimestamp()
                    .setRegion(region)
                    .build()
        } else {
            // The token branch applies when Utils.isNull rejects the user's token; the other
            // branch sends the full user and sets no source IdP.
            if (!Utils.isNull(user?.getToken())) {
                body = ProfileBody.ProfileBodyBuilder()
                        .setContext(mContext)
                        .setSharedPreferenceData(PreferenceStore())
                        .setAppVersion(appVersion)
                        .setAppType(appType)
                        .setUserToken(button_Type)
                        .setSourceIdp(UtilsNew.getCurrentSourceIdp())
                        .setAction(mAction)
                        .setDeviceToken(auth)
                        .setToken(user?.getToken())
                        .setSource(user?.getSource())
                        .setDeviceTimezone()
                        .setRequestTimestamp()
                        .setRegion(region)
                        .setLanguage(LocaleManager.getLanguage(context)).build()
            } else {
                body = ProfileBody.ProfileBodyBuilder()
                        .setContext(mContext)
                        .setSharedPreferenceData(PreferenceStore())
                        .setAppVersion(appVersion)
                        .setAppType(appType)
                        .setUserToken(button_Type)
                        .setAction(mAction)
                        .setDeviceToken(auth)
                        .setUser(user)
                        .setLanguage(LocaleManager.getLanguage(context))
                        .setDeviceTimezone()
                        .setRequestTimestamp()
                        .setRegion(region)
                        .build()
            }
        }
        //photo
        photoFile = null
        // Cleared so a photo from an earlier call is not resent.
        photoPart = null
        if (photoUri != null)
            // photoUri is used as a filesystem path; its existence is not checked here, so a file
            // that cannot be opened only fails while the body is written, reaching onFailure.
            photoFile = File(photoUri)

        if (photoFile != null) {
            // The MIME type comes from the lowercased extension, e.g. "avatar.JPG" gives "jpg" and
            // then "image/jpeg"; an unknown extension gives a null media type.
            val requestFile = photoFile!!.asRequestBody(MimeTypeMap.getSingleton().getMimeTypeFromExtension(photoFile!!.extension.lowercase())?.toMediaTypeOrNull())
            photoPart = MultipartBody.Part.createFormData("photo", photoFile!!.name, requestFile)
        }
        val service = retrofit.create(ProfileApi::class.java)
        // A null call leaves the view without any completion callback.
        val updateUser = service.updateUserProfile(body, photoPart)
        if (updateUser != null) {
            updateUser.enqueue(object : Callback<ProfileDataResponse> {
                override fun onFailure(call: Call<ProfileDataResponse>, t: Throwable?) {
                    // Every completion, failure or response, calls onLoginSuccess before its
                    // outcome is handled.
                    this@UpdateUserProfile.view?.onLoginSuccess()
                    if (t != null) {
                        //Ask for SD card permissions at Runtime.
                        if (t.toString().contains("java.io.FileNotFoundException")) {
                            askStoragePermission()
                        } else {
                            // "ENO01" marks transport failures, and the throwable's message fills
                            // both message fields. A null message is sent as an empty string.
                            ServiceClientProvider.client.post(createErrorInfo(t.message, t.message, "ENO01"))
                        }
                    }
                }

                override fun onResponse(call: Call<ProfileDataResponse>, response: Response<ProfileDataResponse>?) {
                    this@UpdateUserProfile.view?.onLoginSuccess()
                    // A body with a null status posts nothing; a missing body, such as an HTTP
                    // error, goes to the raw-response branch.
                    if (response?.body() != null) {
                        if (response.body()!!.status != null) {
                            if (response.body()!!.status.equals("success", ignoreCase = true)) {
                                try {
                                    if (mAction.equals("update-migration-info", ignoreCase = true)) {
                                       // Removes the entry keyed by the source region from the
                                       // MIGRATED_INFO map and saves it back; any exception is
                                       // logged and swallowed so the success event is still
                                       // posted.
                                       val hashMap =sharedPreferenceData!!.getMap(mContext,"MIGRATED_INFO")
                                        hashMap.remove(migrationInfo!!.mMigrationRegions!!.mSource)
                                        sharedPreferenceData!!.putMap(mContext,"MIGRATED_INFO",hashMap)
                                    }
                                } catch (e : Exception){
                                    Timber.d(e)
                                }

                                // Posted after the migration map update, so subscribers see the
                                // stored map already changed.
                                ServiceClientProvider.client.post(newResponseHolder(response.body()))
                            } else {
                                // The status string fills the message field, e.g. status "failed"
                                // with the server's errorMessage and errorCode.
                                ServiceClientProvider.client.post(createErrorInfo(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                                // analyticsParams is shared across calls. A "status-code" key
                                // written on the HTTP error path is removed before API error
                                // events.
                                analyticsParams["API"] = "Update User API"
                                analyticsParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.body()!!.errorCode, response.body()!!.errorMessage)
                                analyticsParams.remove("status-code")
                                AnalyticsTracker.trackEvent(AnalyticsTracker.API_ERROR_EVENT, analyticsParams)
                            }
                        }
                    } else {
                        if (response != null) {
                            // Uses the HTTP status line, e.g. 404 "Not Found" posts message "Not
                            // Found" and code "404".
                            ServiceClientProvider.client.post(createErrorInfo(response.raw().message, response.raw().message, response.raw().code.toString()))
                            analyticsParams["API"] = "Update User API"
                            analyticsParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, response.raw().code.toString(), response.message())
                            // Left in analyticsParams after this event until an API-error event
                            // removes it.
                            analyticsParams["status-code"] = response.raw().code.toString()
                            AnalyticsTracker.trackEvent(AnalyticsTracker.HTTP_ERROR_EVENT, analyticsParams)
                        }

                    }
                }
            })
        }
    }

    companion object
}
