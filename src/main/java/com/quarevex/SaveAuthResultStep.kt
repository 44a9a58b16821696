package com.quarevex

import com.dorbedex.dorbedex.BaseDashboardActivity
import com.login.OneTapSignInManager
import com.login.SsoProvider
import com.microsoft.identity.client.IAuthenticationResult
import com.utilities.UtilsNew

// Suspend function to handle saving the result of authentication
suspend fun LoginEmailFragment.saveAuthResultStep(authenticationResult: IAuthenticationResult) {
    // The !! throws if the provider value is null.
    idpSource = SsoProvider.MICROSOFT.value!!
    UtilsNew.setCurrentSourceIdp(idpSource)
    BaseDashboardActivity.setIsFragmentFlow(true)
    // The account is set before being read back. If no account is current, idToken and userId
    // become empty strings.
    OneTapSignInManager.setCurrentAccount(authenticationResult.account)
    idToken = OneTapSignInManager.getCurrentAccount()?.idToken.orEmpty()
    userId = OneTapSignInManager.getCurrentAccount()?.username.orEmpty()
}
