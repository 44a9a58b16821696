/*
 * Sends one region-metadata request built from the device, stored preferences and the given
 * identifiers, and reports the outcome twice: through the callback, which gets two calls before
 * the request and onLoginSuccess when it ends either way, and as an event posted through
 * ServiceClientProvider's client. Every call builds its own HTTP client and Retrofit instance, so
 * nothing is shared between requests.
 */
package region

import android.content.Context
import app.prefs.PreferenceStore
import com.login.LoginCallbacks
import com.login.ServiceClientProvider
import com.utilities.LocaleManager
import com.utilities.NullOnEmptyConverterFactory
import com.zalvenor.model.RegionMetaDataResponse
import com.zalvenor.model.RegionMetadataBodyData
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Asks the region service for the metadata of the regions of the given identifiers. The result
 * is posted as RegionMetaDataResponseEvent, a failure as RegionMetaDataErrorEvent.
 */
class RegionsMetaDataInteractor {

    fun fetchRegionsMetaData(
        context: Context,
        app: String?,
        firstName: String?,
        lastName: String?,
        deviceTimeZone: String?,
        deviceOsVersion: String?,
        deviceId: String?,
        region: String?,
        identifiers: ArrayList<String>,
        callback: LoginCallbacks?
    ) {
        callback?.onLearnMore()
        callback?.onRegisterClicked()

        // Connecting, reading and writing may each take up to 20 s before the call ends in
        // onFailure.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        // Retrofit asks converter factories in the order they were added, so
        // NullOnEmptyConverterFactory gets the first chance at each response body before Gson.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.region-service.example/api/")
            .client(client)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val request = RegionMetadataBodyData.RegionMetaDataBodyDataBuilder()
            .withContext(context)
            .withSharedPreferenceData(PreferenceStore())
            .withDeviceId(deviceId)
            .withRegion(region)
            .withIdentifiers(identifiers)
            .withLanguage(LocaleManager.getLanguage(context))
            .setDeviceTimezone()
            .setTimestamp()
            .build()

        retrofit.create(RegionApiService::class.java).getRegionsMetaData(request)
            .enqueue(object : Callback<RegionMetaDataResponse?> {
                override fun onResponse(call: Call<RegionMetaDataResponse?>, response: Response<RegionMetaDataResponse?>) {
                    callback?.onLoginSuccess()
                    val body = response.body()
                    // A null body (as on any non-2xx answer) and a status other than success in
                    // any letter case both become an error event with the HTTP code and reason; a
                    // 200 answer with status "failed" yields code "200".
                    if (body != null && body.status.equals("success", ignoreCase = true)) {
                        ServiceClientProvider.getClient().post(RegionMetaDataResponseEvent(body))
                    } else {
                        ServiceClientProvider.getClient()
                            .post(RegionMetaDataErrorEvent(response.code().toString(), response.message()))
                    }
                }

                override fun onFailure(call: Call<RegionMetaDataResponse?>, error: Throwable) {
                    callback?.onLoginSuccess()
                    Timber.d(error)
                    // Transport failures carry the fixed code ENO01, with an empty message when
                    // the error has none.
                    ServiceClientProvider.getClient().post(RegionMetaDataErrorEvent("ENO01", error.message ?: ""))
                }
            })
    }
}
