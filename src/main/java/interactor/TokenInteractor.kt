package interactor

import android.content.Context
import com.login.LoginCallbacks

/**
 * Fetches the card token for an organisation's card template; the loading view is told when the
 * request starts and ends, like the other interactors.
 */
interface TokenInteractor {
    fun getToken(
        context: Context?,
        app: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        accountId: String?,
        cardTemplateId: String?,
        views: LoginCallbacks?,
        region: String?,
    )
}
