/*
 * Fetches a Play Integrity standard token bound to a stored request hash and hands it to a
 * callback. setRequestHash must be called first; requestToken reads the hash, then on an IO
 * coroutine prepares a token provider for the project number and asks it for a token, awaiting
 * each Play Task through awaitTask. The listener gets the token on the main thread, or an empty
 * string when the hash is null or empty, the number fails to parse, or either Play call fails.
 */
package com.login

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

object IntegrityTokenFetcher {

    interface TokenListener {
        fun onTokenReceived(token: String)
    }

    /**
     * Volatile so that a hash set on one thread is visible to requestToken running on another.
     */
    @Volatile
    private var requestHash: String? = null

    fun setRequestHash(requestHash: String?) {
        this.requestHash = requestHash
    }

    /**
     * Suspends until the Task completes: success resumes with its result, and failure rethrows the
     * exception into the caller's try block.
     */
    private suspend fun <T> awaitTask(
        task: Task<T>
    ) : T = suspendCancellableCoroutine { continuation ->
        // Add success listener to resume with the result
        task.addOnSuccessListener { result ->
            continuation.resume(result)
        }
        // Add failure listener to resume with an exception
        task.addOnFailureListener { exception: Exception ->
            continuation.resumeWithException(exception)
        }
    }

    fun requestToken(context: Context, listener: TokenListener) {

        // Read once into a local so that the emptiness check and the later use in the coroutine
        // see the same value.
        val requestHash = requestHash
        if (requestHash.isNullOrEmpty()) {
            listener.onTokenReceived("")
            return
        }

        val projectNumber: Long = try {
            "307321331207".toLong()
        } catch (e: Exception) {
            Timber.tag("PlayIntegrityToken").e(e, "Error parsing cloud project number")
            listener.onTokenReceived("")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val standardIntegrityManager = IntegrityManagerFactory.createStandard(context.applicationContext)

                val integrityTokenProvider = awaitTask(
                    standardIntegrityManager.prepareIntegrityToken(
                        PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(projectNumber)
                            .build()
                    )
                )

                // The request runs on the provider returned by the prepare step, so these two
                // calls must stay in this order.
                val integrityToken = awaitTask(
                    integrityTokenProvider.request(
                        StandardIntegrityTokenRequest.builder()
                            .setRequestHash(requestHash)
                            .build()
                    )
                )

                withContext(Dispatchers.Main) {
                    listener.onTokenReceived(integrityToken.token())
                }

            } catch (e: Exception) {
                Timber.tag("PlayIntegrityToken").e(e, "Error getting integrity token")
                withContext(Dispatchers.Main) {
                    listener.onTokenReceived("")
                }
            }
        }
    }
}
