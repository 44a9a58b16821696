/*
 * Fetches companion credentials as LiveData: the request is sent when the LiveData gets its first
 * active observer, not when it is created. getUserCredentials stores a new Job in the shared
 * completion field and only then builds the LiveData, which copies that field at construction, so
 * the assignment must come first. In onActive, a coroutine on that job builds an OkHttp client,
 * sends the request through Retrofit and hands the reply to a callback. The callback saves
 * access-control data on success, posts the body or null, and completes the job.
 */
package com.telsanor.util

import android.content.Context

import androidx.lifecycle.LiveData

import com.telsanor.DashboardApi

import com.valvaren.model.CompanionCredentialRequest
import com.valvaren.model.CompanionCredentialResponse
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.utilities.NullOnEmptyConverterFactory
import com.utilities.TLSSocketFactory
import com.utilities.X509TrustManagerClient

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

import java.util.concurrent.TimeUnit

/**
 * Responsible to interact with backend and gives the data to its observers
 */
object DashboardRepository {

    private var completion: CompletableJob? = null

    fun getUserCredentials(baseUrl: String, requestBody: CompanionCredentialRequest, context: Context): LiveData<CompanionCredentialResponse> {

        // A fresh job per call; each LiveData keeps the job that was current when it was created.
        completion = Job()

        return CredentialsViewModel(baseUrl,requestBody,context)
    }

    class CredentialsViewModel(
        private val baseUrl: String,
        private val requestBody: CompanionCredentialRequest,
        private val context: Context,
    ) : LiveData<CompanionCredentialResponse>() {

        /**
         * Captured once, when the instance is built. A completed parent job cancels new children,
         * so after the callback completes this job, later activations start no new request.
         */
        private val requestJob: CompletableJob? = completion

        override fun onActive() {
            super.onActive()

            requestJob?.let { job ->
                CoroutineScope(Dispatchers.Main + job).launch {
                    // Plain default client, used only if building the TLS client below throws.
                    var tempClient = OkHttpClient()
                    val logging = HttpLoggingInterceptor()
                    logging.level = HttpLoggingInterceptor.Level.BASIC

                    try {
                        val builder =OkHttpClient.Builder()
                            .retryOnConnectionFailure(false)
                        builder.addInterceptor(logging)
                        // The !! throws if trustManager is null. The catch then logs the error and
                        // the request goes out with the default client, without the custom socket
                        // factory or the 20-second timeouts.
                        tempClient = builder.sslSocketFactory(TLSSocketFactory(),X509TrustManagerClient.trustManager!!)
                            .connectTimeout(20L, TimeUnit.SECONDS)
                            .readTimeout(20L, TimeUnit.SECONDS)
                            .writeTimeout(20L, TimeUnit.SECONDS)
                            .build()
                    } catch (e: Exception) {
                        Timber.d(e)
                    }

                    // NullOnEmptyConverterFactory is added before Gson, so Retrofit asks it first
                    // for each response body.
                    Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(tempClient)
                        .addConverterFactory(NullOnEmptyConverterFactory())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(DashboardApi::class.java)
                        .getCredentials(requestBody)
                        .enqueue(CredentialCallback(this@CredentialsViewModel, job, context))
                }
            }
        }

        private class CredentialCallback(
            private val viewModel: CredentialsViewModel,
            private val completion: CompletableJob,
            private val context: Context,
        ) : Callback<CompanionCredentialResponse> {

            /**
             * Lazy, so the database helper is only obtained when a successful response needs to be
             * stored. It is opened with the application context, not the context that was passed
             * in.
             */
            private val mDatabaseHelperDashboard by lazy {
                DatabaseHelperDashBoardInfo.getInstance(context.applicationContext)
            }

            override fun onFailure(call: Call<CompanionCredentialResponse>, t: Throwable) {
                // Observers get null on network failure, the same value they get for a response
                // with no body.
                viewModel.postValue(null)
                Timber.tag("DashboardRepository").e("getUserCredentials: onFailure: %s", t.message)
                completion.complete()
            }

            override fun onResponse(call: Call<CompanionCredentialResponse>, response: Response<CompanionCredentialResponse>) {
                val cardDetails = response.body()
                Timber.tag("DashboardRepository").d("getUserCredentials: response: %s", cardDetails?.toString())
                // Rows are written only when the status is a success and the body parsed to
                // something non-null.
                if (cardDetails != null && response.isSuccessful) {
                    Timber.tag("DashboardRepository").d("getUserCredentials: onResponse: %s", cardDetails.toString())
                    mDatabaseHelperDashboard.insertAccessControlInfo(
                        response.body()?.cardID,
                        response.body()?.accessControl?.vendor,
                        response.body()?.accessControl?.credentials?.token,
                        response.body()?.accessControl?.credentials?.appLink,
                        response.body()?.accessControl?.credentials?.status
                    )
                }

                // This is posted even for unsuccessful responses. In that case body() is typically
                // null, so observers receive null.
                viewModel.postValue(cardDetails)
                completion.complete()
            }
        }
    }
}
