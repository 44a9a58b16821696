package com.quarevex

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.UserSession
import com.login.IdentityProvider
import com.login.MicrosoftAccountHolder
import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.Utils
import com.utilities.UtilsNew
import app.keyexchange.JwtKeyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class CardIssueFragment : Fragment() {

    private fun microsoftAuthSuccess(result: IAuthenticationResult) {
        // This runs on the IO dispatcher, so every UI step below is wrapped in
        // withContext(Dispatchers.Main).
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Timber.tag(TAG).d("Microsoft Auth: Success")

                // The account is recorded before any validation, so it stays set even if the email
                // check below rejects the sign-in.
                MicrosoftAccountHolder.setAccount(result.account)

                // 1) Set source IDP
                sourceIdp = IdentityProvider.MICROSOFT.value ?: return@launch
                UtilsNew.setCurrentSourceIdp(sourceIdp)

                Timber.tag(TAG).d("Microsoft Auth: Email: ${UserSession.getInstance()?.selectedRegion ?: ""}")

                val email = result.account.username.lowercase()
                Timber.tag(TAG).d("Microsoft Auth: Selected Email: $email")

                // 2) Store ID token
                val token = result.account.idToken.toString()
                // The fragment-level idToken is set before validation and is not cleared when the
                // email check returns early.
                idToken = token

                // 3) Validate email
                val selectedEmail = UserSession.getInstance()?.selectedRegion
                // The session's selectedRegion holds the expected account email. If it is set and
                // differs from the lowercased username, nothing is stored and the user is sent to
                // update the identity. This check is case-sensitive, so a stored value with
                // capitals never matches.
                if (!selectedEmail.isNullOrEmpty() && UserSession.getInstance()?.selectedRegion != email) {
                    withContext(Dispatchers.Main) {
                        updateEmailIdentity(email)
                    }
                    return@launch
                }

                // 4) Store details into database
                if (token.isNotEmpty()) {
                    Timber.tag(TAG).d("Microsoft Auth: ID Token received")

                    // The expiry is the token's "exp" claim, passed through to the stored row as
                    // read.
                    val expiredToken = JwtKeyUtils.getClaim(token, "exp")

                    databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                        "",
                        token,
                        "",
                        email.lowercase(),
                        "OK",
                        expiredToken,
                        deeplinkRegion,
                        sourceIdp
                    )
                }

                val authEmail = UserSession.getInstance()?.selectedRegion?.takeIf { it.isNotEmpty() } ?: email.lowercase()
                val isEmailNew = UtilsNew.isNewAuthenticatedEmail(authEmail, requireContext(), prefs)
                val isDashboardNotShown = isDashboardNotSucceeded

                // 5) Handle authentication result
                withContext(Dispatchers.Main) {
                    handleAuthenticationFlow(isEmailNew, isDashboardNotShown, email, token)
                }

            } catch (e: Exception) {
                // Any failure resets the current source IDP to NONE. Auth state is then cleared on
                // the main thread so a half-finished sign-in is not reused.
                Timber.tag(TAG).e(e, "Error during Microsoft authentication flow")
                UtilsNew.setCurrentSourceIdp(IdentityProvider.NONE.value)
                withContext(Dispatchers.Main) {
                    clearAuthState()
                }
            }
        }
    }

    private fun googleAuthSuccess(googleData: Pair<String, String>?) {
        // lifecycleScope launches on the main thread by default, so the database insert and the
        // Toast below run there.
        lifecycleScope.launch {
            // A null pair means the sign-in was cancelled; the user is returned to the dashboard
            // without changing the IDP.
            if (googleData == null) {
                Timber.tag(TAG).d("User cancelled Google Sign-In")
                UtilsNew.callDashboard(prefs, mContext)
                return@launch
            }

            Constants.actionEnum = ActionEnum.SSO_REGION_CHANGE
            sourceIdp = IdentityProvider.GOOGLE.value ?: return@launch
            UtilsNew.setCurrentSourceIdp(sourceIdp)

            // The first element of the pair is the ID token and the second is the authenticated
            // email.
            val idToken = googleData.first
            this@CardIssueFragment.idToken = idToken

            val authenticatedEmail = googleData.second
            Timber.tag(TAG).d("GoogleSignIn: Token received")

            // Early validation against selected region
            val selectedEmail = UserSession.getInstance()?.selectedRegion
            // Unlike the Microsoft path, the Google email is compared as received, not lowercased.
            // A case difference alone therefore counts as a mismatch and ends the flow before
            // anything is stored.
            if (!selectedEmail.isNullOrEmpty() && UserSession.getInstance()?.selectedRegion != authenticatedEmail) {
                Timber.tag(TAG).d("Email mismatch: expected ${UserSession.getInstance()?.selectedRegion}, got $authenticatedEmail")
                handleEmailMismatch(authenticatedEmail, UserSession.getInstance()?.selectedRegion ?: "", sourceIdp)
                return@launch
            }

            // Store token in database
            if (idToken.isNotEmpty()) {
                val expiredToken = JwtKeyUtils.getClaim(this@CardIssueFragment.idToken, "exp")
                databaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                    "",
                    idToken,
                    "",
                    authenticatedEmail.lowercase(),
                    "OK",
                    expiredToken,
                    deeplinkRegion,
                    sourceIdp
                )
            }

            Timber.tag(TAG).d("GoogleSignIn: ID Token stored")
            Timber.tag(TAG).d("Token From DB after Insert")
            Timber.tag(TAG).d("GoogleSignIn: Selected Email: $authenticatedEmail")
            Timber.tag(TAG).d("GoogleSignIn: Auth Email: ${UserSession.getInstance()?.selectedRegion ?: ""}")

            val authEmail = UserSession.getInstance()?.selectedRegion?.takeIf { it.isNotEmpty() } ?: authenticatedEmail
            val isEmailNew = UtilsNew.isNewAuthenticatedEmail(authEmail, requireContext(), prefs)
            val isDashboardNotShown = isDashboardNotSucceeded

            Timber.tag(TAG).d("isEmailNew: $isEmailNew")

            // Every branch except the profile-update case ends in auto-registration with the same
            // arguments.
            if (isEmailNew && isDashboardNotShown) {
                Timber.tag(TAG).d("Auto-registering new email (no dashboard)")
                startAutoRegistration(
                    sourceIdp,
                    UserSession.getInstance()?.selectedRegion?.takeIf { it.isNotEmpty() } ?: authenticatedEmail,
                    idToken
                )
            } else {
                // New email whose region is already stored: update the user profile instead
                if (isEmailNew && UtilsNew.isRegionPresentInDB(deeplinkRegion, databaseHelperDashBoardInfo)) {
                    Timber.tag(TAG).d("Updating user profile")
                    Toast.makeText(requireContext(), "Updating user profile..custom.", Toast.LENGTH_SHORT).show()
                    UtilsNew.userProfileUpdatePost(requireContext(), prefs, this@CardIssueFragment.idToken, this@CardIssueFragment)
                    // Returning here keeps a profile update from also starting a registration.
                    return@launch
                }
                if (isDashboardNotShown) {
                    Timber.tag(TAG).d("Existing email but no dashboard success - auto-register")
                    startAutoRegistration(
                        sourceIdp,
                        UserSession.getInstance()?.selectedRegion?.takeIf { it.isNotEmpty() } ?: authenticatedEmail,
                        idToken
                    )
                } else {
                    Timber.tag(TAG).d("Default case - auto-register")
                    startAutoRegistration(
                        sourceIdp,
                        UserSession.getInstance()?.selectedRegion?.takeIf { it.isNotEmpty() } ?: authenticatedEmail,
                        idToken
                    )
                }
            }
        }
    }

    private suspend fun handleAuthenticationFlow(isEmailNew: Boolean, isDashboardNotShown: Boolean, authenticatedEmail: String, idToken: String) {
        val selectedEmail = UserSession.getInstance()?.selectedRegion?.takeIf { it.isNotEmpty() } ?: authenticatedEmail

        // Same decision order as the Google path. A new email with no dashboard registers, a new
        // email whose region is already stored updates the profile, and everything else registers.
        if (isEmailNew && isDashboardNotShown) {
            startAutoRegistration(sourceIdp, selectedEmail, idToken)
        } else if (isEmailNew && UtilsNew.isRegionPresentInDB(deeplinkRegion, databaseHelperDashBoardInfo)) {
            UtilsNew.userProfileUpdatePost(requireContext(), prefs, idToken, this)
        } else {
            startAutoRegistration(sourceIdp, selectedEmail, idToken)
        }
    }

    private fun startAutoRegistration(idp: String, authenticatedEmail: String, idToken: String) {
        val ctx = requireContext()
        lifecycleScope.launch {
            // Preference reads, writes and the device ID are done off the main thread. The third
            // value, the current region, is read but discarded.
            val (versionNo, deviceId, _) = withContext(Dispatchers.IO) {
                // Check if email needs to be set
                if (prefs.getSecureString(context, "EMAIL_ID").isEmpty()) {
                    prefs.putString(ctx, "EMAIL_ID", authenticatedEmail)
                }

                // The flag is set before the login call, so it is already true while the SSO login
                // is in progress.
                prefs.putBoolean(ctx, "IS_NOT_REGISTERED", true)
                val versionNo = Utils.getVersionCodeName(ctx, false)
                val deviceId = DeviceID().getDeviceId(ctx)
                val currentRegInfo = prefs.getSecureString(ctx, "CURRENT_REGION")
                Triple(versionNo, deviceId, currentRegInfo)
            }

            // The login call needs the fragment as a callback target and is started from the main
            // thread.
            withContext(Dispatchers.Main) {
                loginService.loginWithSso(ctx, "id123", idToken,
                    getString(R.string.app_core_password), idp, authenticatedEmail, "Android",
                    Utils.getDeviceName(), "Android", this@CardIssueFragment, deviceId, "sso", versionNo)
            }
        }
    }

    private fun dashboardRedirect() {
        lifecycleScope.launch {
            UtilsNew.callDashboard(prefs, mContext)
        }
    }

    private fun sendInvitation(email: String, id: String) {
        lifecycleScope.launch {
            // The invitation uses the stored user token, device token and default region read at
            // call time.
            issueCardHelper.createCard(mContext, "id123", Utils.getVersionCodeName(mContext, false),
                mContext.resources.getString(R.string.app_core_password), "invitation", null, null, email,
                prefs.getSecureString(mContext, "USER_TOKEN"),
                prefs.getSecureString(mContext, "DEVICE_TOKEN"),
                null, this@CardIssueFragment, "initialize", 0, id, null,
                prefs.getSecureString(context, "DEFAULT_REGION"))
        }
    }
}
