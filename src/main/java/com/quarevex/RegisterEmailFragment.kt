package com.quarevex

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.telsanor.DashboardDataResult
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.utilities.Utils
import com.utilities.UtilsNew
import timber.log.Timber

class RegisterEmailFragment {


    class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
        /**
         * Every time an event is populated for host, its clickable and long-clickable flags are
         * cleared again. Super is not called, so the default event population does not run.
         */
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            host.setClickable(false)
            host.setLongClickable(false)
        }
    }

    class NonClickableLongPressAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            host.setClickable(false)
            host.setLongClickable(false)
        }
    }


    private class MsalSuccessCoroutine(
        private val activity: RegisterEmailFragment,
        private val authenticationResult: IAuthenticationResult
    ) {
        /**
         * The source IdP, account, token and email are all stored before startSsoLogin, which
         * reads sourceIdp and userEmail back from the fragment. If any step throws, the exception
         * is logged and no login starts.
         */
        fun invoke() {
            try {
                Timber.tag(tag).d("Microsoft Auth: Success")

                activity.sourceIdp = SsoProvider.MICROSOFT.getValue()!!
                UtilsNew.setCurrentSourceIdp(activity.sourceIdp)
                activity.isGoogleSignIn = true
                val account = authenticationResult.account
                OneTapSignInManager.setCurrentAccount(account)
                activity.googleIdToken = account.idToken  // Microsoft uses idToken
                activity.userEmail = account.username  // Microsoft uses username as email

                activity.startSsoLogin(activity.sourceIdp, activity.userEmail)
            } catch (e: Exception) {
                Timber.tag(tag).e(e,"Microsoft Auth: Error in success callback")
            }
        }

    }

    private class MsalErrorLoggingCoroutine(private val msalException: MsalException) {
        /**
         * This method only logs. A client error whose message contains "already signed in" stops
         * after the first log line. A service error is logged a second time with its localized
         * message.
         */
        fun invoke() {
            try {
                Timber.tag(tag).e(msalException, "Microsoft Auth: Error")
                if (msalException is MsalClientException) {
                    // A client exception with a null message throws here, and the outer catch logs
                    // it.
                    val errorMessage = msalException.message!!
                    if (errorMessage.contains("already signed in", ignoreCase = true)) {
                        return
                    }
                }

                if (msalException is MsalServiceException) {
                    Timber.tag(tag).e("Microsoft Auth: Service Exception - " + msalException.localizedMessage)
                }
            } catch (e: Exception) {
                Timber.tag(tag).e(e,"Microsoft Auth: Error handling exception")
            }
        }
    }

    class UserPhotoSaveThread(private val dashboardData: DashboardDataResult, private val activity: RegisterEmailFragment) : Thread() {
        /**
         * Loading the photo and converting it to bytes happens on this thread, not the caller's. A
         * user without a photo is stored with a null image, under the same requestId.
         */
        override fun run() {
            val requestId = dashboardData.requestId

            if (dashboardData.dashboardData.user?.photo != null) {
                activity.databaseHelperDashBoardInfo.insertUserInfo(dashboardData.dashboardData.user, Utils.getBytes(Utils.convertImageUrlToBitmap(dashboardData.dashboardData.user?.photo)), requestId)
            } else {
                activity.databaseHelperDashBoardInfo.insertUserInfo(dashboardData.dashboardData.user, null, requestId)
            }
        }
    }

}
