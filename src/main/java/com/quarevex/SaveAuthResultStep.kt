package com.quarevex

import com.dorbedex.dorbedex.BaseDashboardActivity
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.UtilsNew

// Suspend function to handle saving the result of authentication
suspend fun RegisterEmailFragment.saveAuthResultStep(authenticationResult: IAuthenticationResult) {
    // The !! throws if the provider value is null.
    sourceIdp = SsoProvider.MICROSOFT.value!!
    UtilsNew.setCurrentSourceIdp(sourceIdp)
    BaseDashboardActivity.setIsFragmentFlow(true)
    // The account is set before being read back. If no account is current, googleIdToken and
    // userEmail become empty strings.
    OneTapSignInManager.currentAccount = authenticationResult.account
    googleIdToken = OneTapSignInManager.currentAccount?.idToken.orEmpty()
    userEmail = OneTapSignInManager.currentAccount?.username.orEmpty()
}
