package com.quarevex

import com.dorbedex.dorbedex.DashboardNativeActivity
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.utilities.UtilsNew
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class CardTemplateFragment {
    private suspend fun autoRegistrationForGoogleAndMs(
        it: String?,
        expectedEmail: String,
        sourceIdpValue: String
    ) {
        try {
            // A null token only logs and returns, before anything is stored or registered.
            val idToken = it ?: run {
                Timber.tag(TAG).e("idToken is null")
                return
            }
            // Token and expected email are stored before the suspending loads, so they stay set
            // even if a later step throws.
            setSsoToken(idToken)
            setExpectedEmail(expectedEmail)
            // The three preference reads run one after another on Dispatchers.IO, not in parallel.
            val userToken = withContext(Dispatchers.IO) {
                userTokenLoader()
            }
            val deviceToken = withContext(Dispatchers.IO) {
                deviceTokenLoader()
            }
            val region = withContext(Dispatchers.IO) { defaultRegionLoader() }
            loginManager.autoRegisterIdp(
                context = requireContext(),
                userId = "id123",
                userToken = userToken,
                emailId = getString(R.string.email_id),
                idToken = idToken,
                deviceToken = deviceToken,
                os = "Android",
                model = Utils.getDeviceName(),
                osVersion = "Android",
                handler = this,
                region = region,
                ssoType = "sso",
                sourceIdp = sourceIdpValue
            )
        } catch (e: Exception) {
            // Any exception from the loads or the registration is logged and swallowed, including
            // requireContext() throwing once the fragment is detached, so the caller gets no
            // failure signal.
            Timber.tag(TAG).e(e, "Error in getAutoRegistrationForGoogleAndMs")
        }
    }

    private suspend fun deviceTokenLoader() =
        preferences.getString(requireContext(), "DEVICE_TOKEN")

    private suspend fun defaultRegionLoader() =
        preferences.getString(requireContext(), "DEFAULT_REGION")

    private suspend fun userTokenLoader() =
        preferences.getString(requireContext(), "USER_TOKEN")

    private suspend fun versionCodeNameLoader() =
        Utils.getVersionCodeName(requireContext(), false)

    /**
     * Works through the passed fragment, not the enclosing instance.
     */
    private inner class IdpSignInAction(
        val sourceIdp: String,
        private val fragment: CardTemplateFragment
    ) : () -> Unit {
        override fun invoke() {
            // An unmatched sourceIdp only logs, so invoking never throws for an unknown provider.
            when {
                sourceIdp == SsoProvider.GOOGLE.value -> {
                    Timber.tag(DashboardNativeActivity.TAG).d("Initiating Google Sign-In")
                    fragment.startGoogleSignIn()
                }

                sourceIdp == SsoProvider.MICROSOFT.value -> {
                    Timber.tag(DashboardNativeActivity.TAG).d("Initiating Microsoft Sign-In")
                    OneTapSignInManager.startSignIn(fragment.requireActivity(), fragment.authCallback)
                }

                sourceIdp == SsoProvider.SSO.value -> {
                    // Handle SSO
                    UtilsNew.authenticateWithCustomSSO(fragment.requireActivity(),fragment.issueCardResponseEvent, fragment.preferences)
                }

                else -> {
                    Timber.tag(DashboardNativeActivity.TAG).d("Unknown sourceIdp: $sourceIdp")
                }
            }
        }
    }
}
