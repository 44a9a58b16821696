/*
 * Signs a user in through two separate providers: Google, via Credential Manager and then
 * Firebase, and Microsoft, via an MSAL multiple-account client. On the Google path,
 * getGoogleCredential asks for a Google ID credential. processCredential takes the email and ID
 * token from it and saves a session, and signInWithIdToken exchanges the token for a Firebase
 * sign-in that returns a refreshed token with the email. On the Microsoft path, initMicrosoftAuth
 * must run first to create mMultipleAccountApp, and every other Microsoft method checks that field
 * before use. startSignIn guards interactive sign-in with the signInInProgress flag,
 * refreshTokenForEmail looks up a stored account by username for a silent refresh, and signOut
 * removes currentAccount. All state lives on this singleton object, so every caller in the process
 * shares it.
 */
package com.login

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import com.utilities.UtilsNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import timber.log.Timber

object OneTapSignInManager {
    /**
     * Assigned only in initMicrosoftAuth's onCreated; reading a lateinit before assignment throws
     * UninitializedPropertyAccessException, which is why each Microsoft method checks
     * isInitialized first.
     */
    lateinit var mMultipleAccountApp: IMultipleAccountPublicClientApplication
    /**
     * Set true in startSignIn and reset on every exit of launchInteractiveSignIn (success, error,
     * cancel, launch failure, scope failure); while true, further startSignIn calls are ignored.
     */
    private var signInInProgress = false
    lateinit var oneTapClient: SignInClient
    /**
     * Set on interactive sign-in success and cleared by signOut; when null, signOut falls back to
     * the first stored account.
     */
    var currentAccount: IAccount? = null
    /**
     * Overwritten with the latest list by both loadAccounts and fetchMicrosoftAccounts.
     */
    private var authenticatedAccounts: List<IAccount> = emptyList()
    private val preferenceStore = PreferenceStore()


    /**
     * Returns (token, email) on success and null on a blank token, a missing Firebase user or any
     * exception; the pair order is the reverse of processCredential's (email, token) pair.
     */
    private suspend fun signInWithIdToken(idToken: String?): Pair<String, String>? {
        if (idToken.isNullOrBlank()) {
            Timber.tag("OneTapSignIn").e("ID Token is null or blank")
            return null
        }

        // The access-token argument is null, so only the Google ID token proves identity to
        // Firebase.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        return try {
            val authResult = Firebase.auth.signInWithCredential(credential).await()

            val firebaseUser = authResult.user
            if (firebaseUser == null) {
                Timber.tag("OneTapSignIn").e("Firebase user is null after authentication")
                return null
            }

            // Refresh and get a new Firebase token
            val newIdToken = firebaseUser.getIdToken(true).await()?.token ?: idToken
            // orEmpty means a Firebase user without an email still succeeds, with an empty second
            // value.
            val email = firebaseUser.email.orEmpty()

            Timber.tag("OneTapSignIn")
                .d("Returning Refreshed ID Token & Email: <redacted>, $email")
            return newIdToken to email
        } catch (e: Exception) {
            Timber.tag("OneTapSignIn").e(e, "Firebase authentication failed")
            null
        }
    }
    /**
     * The same single Graph scope is used for both silent and interactive token requests, so
     * changing it changes both flows.
     */
    private fun getGraphScopes(): Array<String> {
        return arrayOf("User.Read")
    }

    /**
     * Runs on Main because Credential Manager shows its account picker over the given activity;
     * the result is (Firebase token, email) or null for any failure.
     */
    suspend fun getGoogleCredential(activity: Activity): Pair<String, String>? = withContext(Dispatchers.Main) {
        try {
            val sessionTokenSaver = SessionTokenSaver(activity)
            // Created per call; the clearCredentialState call that follows resets stored
            // credential state with providers before the new request.
            val credentialManager: CredentialManager = CredentialManager.create(activity)

            // Clear existing credentials
            credentialManager.clearCredentialState(ClearCredentialStateRequest())

            // Configure Google ID token request
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .setFilterByAuthorizedAccounts(false)
                .build()

            // The Google option has filterByAuthorizedAccounts set to false, so any Google account
            // on the device can be offered, not only ones already used with this app.
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            Timber.tag("OneTapSignIn").d("Requesting Google ID credential")

            // Request the credential
            val result = credentialManager.getCredential(activity, request)
            Timber.tag("OneTapSignIn").d("Credential Manager response: $result")

            // Process received credential
            return@withContext processCredential(result.credential, sessionTokenSaver)

        } catch (e: GetCredentialException) {
            // GetCredentialException covers cases such as the user dismissing the picker or no
            // credential being available; like every other failure it yields null, so callers
            // cannot tell the cases apart.
            Timber.tag("OneTapSignIn").e("GetCredentialException: ${e.message}")
            null
        } catch (e: Exception) {
            Timber.tag("OneTapSignIn").e("Firebase authentication failed: ${e.message}")
            null
        }
    }

    /**
     * Accepts a typed GoogleIdTokenCredential or a CustomCredential whose data bundle holds one;
     * any other type returns null before a session is saved.
     */
    private suspend fun processCredential(credential: Credential, sessionTokenSaver: SessionTokenSaver): Pair<String, String>? {
        val googleAccount = when (credential) {
            is GoogleIdTokenCredential -> {
                Timber.tag("OneTapSignIn").d("Received GoogleIdTokenCredential")
                // Both branches build the pair in the same order, and the first value is read as
                // the email and the second as the ID token below, so the order of id and idToken
                // must match.
                credential.id to credential.idToken
            }

            is CustomCredential -> {
                Timber.tag("OneTapSignIn").d("Received CustomCredential, attempting to extract Google ID token")
                try {
                    // createFrom throws when the bundle is not a Google ID token credential; the
                    // catch turns that into null, so nothing is saved or sent to Firebase.
                    val googleIdToken = GoogleIdTokenCredential.createFrom(credential.data)
                    googleIdToken.id to googleIdToken.idToken

                } catch (e: Exception) {
                    Timber.tag("OneTapSignIn").e(e, "Failed to parse CustomCredential")
                    return null
                }
            }

            else -> {
                Timber.tag("OneTapSignIn").e("Unexpected credential type: ${credential.javaClass.simpleName}")
                return null
            }
        }

        val email = googleAccount.first
        val idToken = googleAccount.second

        Timber.tag("OneTapSignIn").d("Saving session for email: $email")
        // The session is saved before Firebase sign-in, so it stays saved even when
        // signInWithIdToken later returns null.
        sessionTokenSaver.saveSession(CachedGoogleSession(email, idToken))

        Timber.tag("OneTapSignIn").d("Authenticating with Firebase for $email")
        // The caller receives signInWithIdToken's (Firebase token, email) pair, not
        // googleAccount's (email, ID token) pair.
        return signInWithIdToken(idToken)
    }

    /**
     * Suspend counterpart of loadAccounts: it waits for the account list, caches it in
     * authenticatedAccounts and returns it, or returns null when MSAL is not initialized or the
     * read throws MsalException.
     */
    private suspend fun fetchMicrosoftAccounts(): List<IAccount>? {
        if (!::mMultipleAccountApp.isInitialized) {
            Timber.tag("OneTapSignIn").e("Microsoft Authentication is not initialized")
            return null
        }

        val publicClientApplication =
            mMultipleAccountApp as? IMultipleAccountPublicClientApplication ?: run {
                Timber.tag("OneTapSignIn")
                    .e("mMultipleAccountApp is not an instance of IMultipleAccountPublicClientApplication")
                return null
            }

        return withContext(Dispatchers.IO) {
            try {
                // The accounts getter is a blocking call, which is why it runs inside
                // Dispatchers.IO.
                val msalAccounts = publicClientApplication.accounts
                authenticatedAccounts = msalAccounts
                Timber.tag("OneTapSignIn")
                    .d("Successfully loaded ${msalAccounts.size} Microsoft accounts")
                msalAccounts
            } catch (e: MsalException) {
                Timber.tag("OneTapSignIn").e(e, "Failed to load Microsoft accounts")
                null
            }
        }
    }

    /**
     * Gets a new token for a stored account without UI, logs the outcome and forwards it to the
     * caller's callback. An MsalUiRequiredException reaching the caller means only interactive
     * sign-in (startSignIn) can obtain a token.
     */
    private fun silentRefresh(
        account: IAccount,
        callback: AuthenticationCallback,
        activity: Activity
    ) {
        try {
            val scopes = getGraphScopes().toList()

            // forceRefresh(true) skips any cached token, and fromAuthority ties the request to the
            // authority the account originally signed in with.
            val authParams = AcquireTokenSilentParameters.Builder()
                .withScopes(scopes)
                .forAccount(account)
                .fromAuthority(account.authority)
                .forceRefresh(true)
                .withCallback(object : AuthenticationCallback {
                    override fun onSuccess(authenticationResult: IAuthenticationResult) {
                        Timber.tag("OneTapSignIn")
                            .d("Token refreshed successfully for ${account.username}")
                        callback.onSuccess(authenticationResult)
                    }

                    override fun onError(exception: MsalException) {
                        if (exception is MsalUiRequiredException) {
                            Timber.tag("OneTapSignIn")
                                .d("Interactive login required for ${account.username}")
                        } else {
                            Timber.tag("OneTapSignIn")
                                .e(exception, "Error refreshing token silently")
                        }
                        callback.onError(exception)
                    }

                    override fun onCancel() {
                        Timber.tag("OneTapSignIn")
                            .d("User cancelled token refresh for ${account.username}")
                        callback.onCancel()
                    }
                })
                .build()

            // Returns at once; the result arrives later through the wrapping callback above.
            mMultipleAccountApp.acquireTokenSilentAsync(authParams)

        } catch (e: Exception) {
            Timber.tag("OneTapSignIn").e(
                e,"Unexpected error during silent token refresh for ${account.username}"
            )
            // Non-MSAL exceptions are wrapped in MsalClientException, so the callback always
            // receives an MsalException.
            callback.onError(e as? MsalException ?: MsalClientException("Unknown error"))
        }
    }

    /**
     * Called only from startSignIn after it sets signInInProgress. Scopes are built on IO, then
     * the request is launched on Main because it starts UI from the activity. Each outcome clears
     * the flag before the caller's callback runs.
     */
    private fun launchInteractiveSignIn(
        activity: Activity,
        callback: AuthenticationCallback
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val scopes: List<String> = try {
                getGraphScopes().toList()
            } catch (e: Exception) {
                Timber.tag("OneTapSignIn").e(e, "Failed to get Microsoft sign-in scopes")

                // Send error to UI
                withContext(Dispatchers.Main) {
                    signInInProgress = false
                    // Delivered on Main, the same thread used by the other failure paths in this
                    // method.
                    callback.onError(MsalClientException("Failed to get scopes", e.message))
                }
                return@launch
            }

            // Launch the interactive sign-in on the main thread
            withContext(Dispatchers.Main) {
                try {
                    Timber.tag("OneTapSignIn")
                        .d("Starting Microsoft sign-in with scopes: $scopes")
                    val parameters = AcquireTokenParameters.Builder()
                        .startAuthorizationFromActivity(activity)
                        .withScopes(scopes)
                        .withCallback(object : AuthenticationCallback {
                            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                                signInInProgress = false
                                // Remembering the account lets signOut remove exactly this one
                                // instead of the first stored account.
                                currentAccount = authenticationResult.account
                                callback.onSuccess(authenticationResult)
                            }

                            override fun onError(exception: MsalException) {
                                signInInProgress = false
                                Timber.tag("OneTapSignIn").e(exception,"Microsoft sign-in error")
                                callback.onError(exception)
                            }

                            override fun onCancel() {
                                signInInProgress = false
                                Timber.tag("OneTapSignIn").d("Microsoft sign-in canceled by user")
                                callback.onCancel()
                            }
                        }).build()
                    // Opens the Microsoft sign-in UI from the activity; success, error or cancel
                    // arrives in the callback built above.
                    mMultipleAccountApp.acquireToken(parameters)
                } catch (e: Exception) {
                    signInInProgress = false
                    Timber.tag("OneTapSignIn")
                        .e(e, "Exception during Microsoft sign-in launch")
                    callback.onError(MsalClientException("Failed to launch sign-in", e.message))
                }
            }
        }
    }

    /**
     * Must run before any other Microsoft method. Creation is asynchronous, so until onCreated
     * fires, the field stays uninitialized: startSignIn, loadAccounts and signOut return early,
     * and refreshTokenForEmail reports an error.
     */
    fun initMicrosoftAuth(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                PublicClientApplication.createMultipleAccountPublicClientApplication(
                    context,
                    R.raw.auth_config_multiple_account,
                    object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                        override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                            // Assigned before loadAccounts is launched, so that method's
                            // isInitialized check passes.
                            mMultipleAccountApp = application
                            // Start loading the stored accounts
                            CoroutineScope(Dispatchers.Main).launch {
                                loadAccounts()
                            }
                        }

                        // On failure the field stays uninitialized and every later Microsoft call
                        // keeps failing its check.
                        override fun onError(exception: MsalException) {
                            Timber.tag("OneTapSignIn")
                                .e(exception, "Error initializing Microsoft Authentication")
                            Log.w(
                                "OneTapSignIn",
                                "Error initializing Microsoft Authentication: ${exception.message}"
                            )
                        }
                    })
            } catch (e: Exception) {
                Log.w(
                    "OneTapSignIn",
                    "Exception during Microsoft Authentication initialization: ${e.message}",
                )
                Timber.tag("OneTapSignIn")
                    .e(e, "Exception during Microsoft Authentication initialization")
            }
        }
    }

    /**
     * Fire-and-forget: it returns before the list is read, and a load error is only logged,
     * leaving authenticatedAccounts unchanged.
     */
    fun loadAccounts() {
        if (!::mMultipleAccountApp.isInitialized) {
            Timber.tag("OneTapSignIn").e("Microsoft Authentication is not initialized")
            return
        }

        val publicClientApplication =
            mMultipleAccountApp as? IMultipleAccountPublicClientApplication ?: run {
                Timber.tag("OneTapSignIn")
                    .e("mMultipleAccountApp is not an instance of IMultipleAccountPublicClientApplication")
                return
            }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val msalAccounts = publicClientApplication.accounts
                authenticatedAccounts = msalAccounts
                Timber.tag("OneTapSignIn").d("Loaded ${msalAccounts.size} Microsoft accounts")
            } catch (e: MsalException) {
                Timber.tag("OneTapSignIn").e(e, "Error loading accounts")
            }
        }
    }

    /**
     * When MSAL is not initialized or a sign-in is already running, it returns without invoking
     * authCallback, so the caller gets no callback at all in those cases.
     */
    fun startSignIn(
        activity: Activity,
        authCallback: AuthenticationCallback
    ) {
        if (!::mMultipleAccountApp.isInitialized) {
            Timber.tag("OneTapSignIn").e("Microsoft Authentication is not initialized")
            return
        }

        if (signInInProgress) {
            Timber.tag("OneTapSignIn").d("Sign-in already in progress")
            return
        }

        signInInProgress = true
        launchInteractiveSignIn(activity, authCallback)
    }

    /**
     * Removes only the Microsoft account on IO and leaves Google and Firebase state untouched.
     * Errors are only logged, because no callback is passed in.
     */
    fun signOut() {
        if (!::mMultipleAccountApp.isInitialized) {
            Timber.tag("OneTapSignIn").e("Microsoft Sign-Out not initialized")
            return
        }
        val publicClientApplication =
            mMultipleAccountApp as? IMultipleAccountPublicClientApplication ?: run {
                Timber.tag("OneTapSignIn")
                    .e("mMultipleAccountApp is not a valid instance of IMultipleAccountPublicClientApplication")
                return
            }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Check if there's a current account
                val currentAccount = currentAccount ?: publicClientApplication.accounts.firstOrNull()
                if (currentAccount != null) {
                    publicClientApplication.removeAccount(currentAccount)
                    // Qualified with the object name because the local val currentAccount shadows
                    // the property; the unqualified name would refer to the local.
                    OneTapSignInManager.currentAccount = null

                    Timber.tag("OneTapSignIn").d("Microsoft account signed out successfully")
                } else {
                    Timber.tag("OneTapSignIn").e("No Microsoft account found to sign out")
                }
            } catch (ex: MsalException) {
                Timber.tag("OneTapSignIn").e(ex, "Error while signing out from Microsoft")
            } catch (e: Exception) {
                Timber.tag("OneTapSignIn").e(e, "Unexpected error during Microsoft sign-out")
            }
        }
    }


    /**
     * Refreshes only when the email is both in UtilsNew's authenticated list and the username of a
     * stored MSAL account. For example, with stored usernames A and B and email B on that list,
     * silentRefresh runs for B; if B is missing from either, the callback gets an error.
     */
    fun refreshTokenForEmail(
        activity: Activity,
        email: String,
        authCallback: AuthenticationCallback
    ) {
        if (!::mMultipleAccountApp.isInitialized) {
            Timber.tag("OneTapSignIn").e("MSAL not initialized, unable to refresh token")
            // This error and the empty-list error below are delivered on the calling thread; the
            // errors raised inside the coroutine are delivered on Main.
            authCallback.onError(MsalClientException("MSAL not initialized"))
            return
        }

        val authenticatedEmails = UtilsNew.getAuthenticatedEmails(activity, PreferenceStore())
        if (authenticatedEmails.isEmpty()) {
            Timber.tag("OneTapSignIn").d("No authenticated emails found for token refresh")
            authCallback.onError(MsalClientException("No authenticated user found"))
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val accounts = fetchMicrosoftAccounts()
                // associateBy keys each account by username, mapping a null username to an empty
                // key; when two accounts share a username, the later one in the list wins.
                val microsoftAccounts: Map<String, IAccount?>? =
                    accounts?.associateBy({ it.username.orEmpty() }, { it })

                // The match is an exact, case-sensitive string comparison against both the
                // authenticated list and the map keys.
                if (authenticatedEmails.contains(email)) {
                    // If fetchMicrosoftAccounts returned null, the map is null and this branch
                    // reports the account as not found.
                    microsoftAccounts?.get(email)?.let { account ->
                        silentRefresh(account, authCallback, activity)
                    } ?: run {
                        Timber.tag("OneTapSignIn")
                            .e("No MSAL account found for email: $email")
                        withContext(Dispatchers.Main) {
                            authCallback.onError(MsalClientException("Account not found for $email"))
                        }
                    }
                } else {
                    Timber.tag("OneTapSignIn").e("Email not in authenticated list: $email")
                    withContext(Dispatchers.Main) {
                        authCallback.onError(MsalClientException("Unauthorized email: $email"))
                    }
                }
            } catch (e: Exception) {
                Timber.tag("OneTapSignIn").e(e, "Exception during MS token refresh")
                withContext(Dispatchers.Main) {
                    authCallback.onError(
                        e as? MsalException ?: MsalClientException("Unknown error")
                    )
                }
            }
        }
    }
}
