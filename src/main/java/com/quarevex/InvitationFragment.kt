package com.quarevex

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.notification.NotificationRepository
import app.prefs.PreferenceStore
import app.resources.StringIds
import com.lanleria.model.submodel.LanleRia
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.OneTapSignIn
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.utilities.ErrorCodeJson
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import L5.p_2
import timber.log.Timber

class InvitationFragment : Fragment() {

    private fun currentRegionFetch(context: Context): String? =
        getPreferences().getSecureString(context, "CURRENT_REGION")

    private fun msalErrorHandler(exception: MsalException) {
        try {
            Timber.tag(TAG).e(exception, "Microsoft Auth: Error")
            // A client error about an already signed-in account is dropped; other errors are only
            // logged.
            if (exception is MsalClientException && exception.message!!.contains("already signed in", ignoreCase = true)) {
                // Ignore this error
                return
            }
            if (exception is MsalServiceException) {
                Timber.tag(TAG).e("Microsoft Auth: Service Exception - ${exception.localizedMessage}")
            }
        } catch (e: Exception) {
            // Failures inside the handler are logged and swallowed, so they never reach the
            // caller.
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in error callback")
        }
    }

    private suspend fun msalSuccessHandler(authenticationResult: IAuthenticationResult) {
        try {
            Timber.tag(TAG).d("Microsoft Auth: Success")
            // The source IdP must be stored before setCurrentSourceIdp, because that call reads it
            // back through getSourceIdp.
            setSourceIdp(this, SsoProvider.MICROSOFT.value!!)
            setIdToken(this, authenticationResult.account.idToken)
            UtilsNew.setCurrentSourceIdp(getSourceIdp(this))
            OneTapSignIn.mAccount = authenticationResult.account
            if (UtilsNew.getAuthenticatedEmails(requireContext(), getPreferences()).any {
                    it.trim().equals(OneTapSignIn.mAccount!!.username.trim(), ignoreCase = true)
                }
            ) {
                // Account email is already authenticated: log in with the IdP
                loginWithIdpStatic(this@InvitationFragment, getSourceIdp(this@InvitationFragment), OneTapSignIn.mAccount!!.username)
            } else {
                // The profile update runs on the main dispatcher, whatever thread this handler was
                // called on.
                withContext(Dispatchers.Main) {
                    userProfileUpdateWithIdToken()
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in success callback")
        }
    }

    private suspend fun userProfileUpdateWithIdToken() {
        UtilsNew.userProfileUpdatePost(requireContext(), getPreferences(), OneTapSignIn.mAccount!!.idToken, this@InvitationFragment)
    }

    private fun defaultRegionFetch(context: Context): String? =
        getPreferences().getSecureString(context, "DEFAULT_REGION")

    private fun defaultRegionLookup(context: Context): String? =
        getPreferences().getSecureString(context, "DEFAULT_REGION")

    /**
     * The secure preference read runs on the IO dispatcher.
     */
    private suspend fun defaultRegionTask(sharedPreferenceData: PreferenceStore, context: Context): String? =
        withContext(Dispatchers.IO) {
            sharedPreferenceData.getSecureString(context, "DEFAULT_REGION")
        }

    private suspend fun notificationMetaDataLoader(
        notificationDataInteractor: NotificationRepository?,
        sharedPreferenceData: PreferenceStore?,
        emailId: String?,
        idTokenKey: String?,
        uiSection: String?,
        startDate: String?,
        endDate: String?,
        monthsNum: String?
    ): Unit = try {
        // Either dependency missing skips the fetch with only a log entry; the caller gets no
        // error.
        if (notificationDataInteractor == null || sharedPreferenceData == null) {
            Timber.tag(TAG).e("notificationDataInteractor or sharedPreferenceData is null")
            return
        }
        // Fall back to the application context when the fragment is detached
        val context: Context = context ?: Id123Application.getInstance()?.applicationContext ?: return
        val defaultRegion = defaultRegionTask(sharedPreferenceData, context)
        notificationDataInteractor.fetchCardInvitations(
            emailId, idTokenKey, uiSection, startDate, endDate, monthsNum, sharedPreferenceData, defaultRegion
        )
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "Error in getNotificationMetaData")
    }

    private fun organisationCheckError(e: Exception) {
        Timber.e(e, "Error in getOrganisationCheck API call")
    }

    private suspend fun userProfileUpdateWithToken(tokenPair: p_2<*, *>) {
        // Throws ClassCastException if c() is not a String.
        UtilsNew.userProfileUpdatePost(requireContext(), getPreferences(), tokenPair.c() as String, this@InvitationFragment)
    }

    private fun currentRegionLoader(context: Context): String? =
        getPreferences().getSecureString(context, "CURRENT_REGION")

    /**
     * A "new" status is checked first, so new invitations are handled without a connectivity
     * check; any other status opens the link only when online.
     */
    private fun invitationLinkOpener(invitationObj: LanleRia, position: Int, activity: FragmentActivity) {
        when {
            invitationObj.status.equals("new", ignoreCase = true) -> {
                handleNewInvitation(invitationObj.invitationLink, position)
                trackInvitationEvent(invitationObj.invitationId, "view")
            }
            UtilsNew.isInternetAvailable(activity) -> {
                Timber.d("Invitation link: ${invitationObj.invitationLink}")
                // The session is locked before control passes to the browser or another app.
                SessionState.getInstance()?.setLocked(true)
                Utils.callBrowserOrAppByLink(activity, invitationObj.invitationLink)
            }
            else -> {
                Utils.showSnackBar(
                    binding.coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity, "ENO01", activity.getString(StringIds.noInternetConnection)
                    ),
                    true
                )
            }
        }
    }
}
