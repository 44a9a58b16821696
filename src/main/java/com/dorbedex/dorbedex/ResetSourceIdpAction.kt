/*
 * Singleton no-argument action that sets the current source identity provider back to
 * SsoProvider.NONE.
 */
package com.dorbedex.dorbedex

import com.login.SsoProvider
import com.utilities.UtilsNew

object ResetSourceIdpAction : () -> Unit
{
    override fun invoke() {
        UtilsNew.setCurrentSourceIdp(SsoProvider.NONE.value)
    }
}
