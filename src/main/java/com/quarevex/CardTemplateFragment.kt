package com.quarevex

import analytics.AnalyticsTracker
import android.content.Context
import android.content.Intent
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.utilities.DeviceID
import com.utilities.JWTPayloadEnum
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale

class CardTemplateFragment {

    suspend fun CardDetailPostCoroutine(
        context: Context?,
        cardNumber: String,
        cardHolderName: String,
        expireDate: String,
        cvv: String,
        addressLine1: String,
        city: String,
        postcode: String,
        pin: String,
        clientTags: ArrayList<*>,
        mDeviceId: String,
        mVersionCode: String,
        mDrmId: String
    ) {
        try {
            // Falls back from the argument to the fragment's context, then the application
            // context; with none of them the call returns silently and nothing is submitted.
            val ctx = context ?: getContext() ?: Id123Application.getInstance()?.applicationContext ?: return

            // Read the region and submit the card details on the IO dispatcher
            val region = withContext(Dispatchers.IO) {
                // The region is read first because the submit call takes it as an argument.
                FetchRegionCoroutine (ctx)
            }
            withContext(Dispatchers.IO) {
                SubmitCardDetailsCoroutine (ctx,
                    cardNumber, cardHolderName, expireDate, cvv,
                    addressLine1, city, postcode, pin, clientTags,
                    mDeviceId, mVersionCode, region, mDrmId
                )
            }

            // This is logged only after the submit call returns without throwing, so a failed
            // submit records no attempt event.
            AnalyticsTracker.logEvent(AnalyticsTracker.CARD_DETAIL_POST, "status", "attempt")
        } catch (e: Exception) {
            // Every exception is logged and swallowed, so the caller never learns that the submit
            // failed.
            Timber.tag(TAG).e(e, "Error in cardDetailPost")
        }
    }

    /**
     * Passes an empty map, true and null for the fixed arguments, and this instance as the
     * callback.
     */
    suspend fun SubmitCardDetailsCoroutine(
        context: Context,
        cardNumber: String,
        cardHolderName: String,
        expireDate: String,
        cvv: String,
        addressLine1: String,
        city: String,
        postcode: String,
        pin: String,
        clientTags: ArrayList<*>,
        mDeviceId: String,
        mVersionCode: String,
        region: String,
        mDrmId: String
    ) {
        // Submit the card details through the card API
        cardApi.cardDetailPost(
            context,
            cardNumber,
            cardHolderName,
            expireDate,
            cvv,
            addressLine1,
            city,
            postcode,
            pin,
            clientTags,
            LinkedHashMap<String, String>(),
            true,
            null,
            mDeviceId,
            mVersionCode,
            this,
            region,
            mDrmId
        )
    }

    suspend fun FetchRegionCoroutine (context: Context): String {
        return preferences.getString(context, "DEFAULT_REGION")
    }

    suspend fun DeviceIdCoroutine (): String {
        return DeviceID().getDeviceId(requireContext())
    }

    suspend fun VersionCodeCoroutine(): String {
        val vrCode: String = Utils.getVersionCodeName(requireContext(), false)
        return vrCode
    }

    suspend fun RegionCoroutine(): String {
        val region = preferences.getString(requireContext(), "DEFAULT_REGION")
        return region
    }

    suspend fun MicrosoftSuccessCoroutine(authenticationResult: IAuthenticationResult) {
        try {
            Timber.tag(TAG).d("Microsoft Auth: Success")
            // The !! throws if the provider has no value; the catch below then resets the source
            // IdP to NONE.
            sourceIdp = SsoProvider.MICROSOFT.value!!
            UtilsNew.setCurrentSourceIdp(sourceIdp)
            OneTapSignInManager.currentAccount = authenticationResult.account
            val idToken = authenticationResult.account.idToken
            // Lowercasing with Locale.ROOT keeps stored and compared emails the same on every
            // device locale.
            val email = authenticationResult.account.username.lowercase(Locale.ROOT)
            authenticationToken = idToken
            userEmail = email
            expectedEmail = email
            val expirationTime = UtilsNew.getJwtData(authenticationResult.account.idToken.toString(), JWTPayloadEnum.EXPIRATION.payload)
            // The session row is written before branching, so both the profile-update path and the
            // SSO-login path can rely on it.
            mDatabaseHelperDashBoardInfo.insertIntoSOSDetailTable(
                "", idToken, "", email, "OK", expirationTime,
                preferences.getString(context, "DEFAULT_REGION"),
                sourceIdp)
            val context = requireContext()
            // An email not seen before goes through the profile update; a known one goes straight
            // to SSO login.
            if (UtilsNew.isNewAuthenticatedEmail(email, context, preferences)) {
                val mContext = requireContext()
                UtilsNew.userProfileUpdatePost(mContext, preferences, idToken, this)
            } else {
                processSsoLogin(sourceIdp, email, idToken)
            }
        } catch (e: Exception) {
            UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in success callback")
        }
    }

    suspend fun MicrosoftCancelCoroutine() {
        Timber.tag(TAG).d("Microsoft Auth: Cancelled")
        UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
        // A non-empty SUCCESS_DASHBOARD value means the dashboard has been reached before; an
        // empty one sends the user to the welcome screen.
        if (preferences.getString(appContext, "SUCCESS_DASHBOARD").length > 0) {
            activity?.finish()
            startActivity(
                Intent(
                    context,
                    DashboardNativeActivity::class.java
                )
            )
        } else {
            Utils.openWelcomeIdCardActivity(activity, WelcomeAddIdCard::class.java)
        }
    }

    suspend fun MicrosoftErrorCoroutine(exception: MsalException?) {
        try {
            Timber.tag(TAG).e(exception, "Microsoft Auth: Error")
            UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)

            // Navigate to the dashboard or the welcome screen
            if (preferences.getString(appContext, "SUCCESS_DASHBOARD").length > 0) {
                activity?.finish()
                startActivity(
                    Intent(
                        context,
                        DashboardNativeActivity::class.java
                    )
                )
            } else {
                Utils.openWelcomeIdCardActivity(activity, WelcomeAddIdCard::class.java)
            }

            // Handle MSAL client exceptions gracefully
            if (exception is MsalClientException) {
                // A null message throws here and lands in the outer catch.
                if (exception.message!!.contains("already signed in", ignoreCase = true)) {
                    return
                }
            } else if (exception is MsalServiceException) {
                Timber.tag(TAG).e("Microsoft Auth: Service Exception - ".plus(exception.localizedMessage))
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Microsoft Auth: Error in error callback")
        }
    }
}
