/*
 * Stand-in for Microsoft's sign-in service behind MSAL (test scope). Microsoft's sign-in page and token service cannot
 * be reached here, and MSAL (the real library runs) has no point where another service can be plugged in, so this
 * Robolectric shadow, named in src/test/resources/robolectric.properties, stands in for just the MSAL member the app
 * calls to reach it: PublicClientApplication.createMultipleAccountPublicClientApplication gives an application whose
 * interactive sign-in (acquireToken) signs in the account a test or run sets in [account] (with none, the user closes
 * the page), with an ID token from Microsoft's token service (IdTokenService.microsoft); getAccounts and
 * removeAccount work on the accounts signed in so.
 */
package standin

import android.content.Context
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@Implements(PublicClientApplication::class, isInAndroidSdk = false)
class MicrosoftSignIn {
    companion object {
        /** The email of the Microsoft account the user signs in with on the sign-in page, set by a test or run. */
        @JvmStatic
        var account: String? = null

        @JvmStatic
        @Implementation
        fun createMultipleAccountPublicClientApplication(
            context: Context, configFileResourceId: Int, listener: IPublicClientApplication.IMultipleAccountApplicationCreatedListener
        ) = listener.onCreated(Application)

        /** MSAL's members that the app does not call. */
        private inline fun <reified T> notCalled(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
                throw UnsupportedOperationException(method.name)
            } as T
    }

    object Application : IMultipleAccountPublicClientApplication by notCalled() {
        private val signedIn = CopyOnWriteArrayList<IAccount>()

        override fun getAccounts(): List<IAccount> = signedIn.toList()

        override fun removeAccount(account: IAccount?): Boolean = signedIn.remove(account)

        override fun acquireToken(parameters: AcquireTokenParameters) {
            val email = account ?: return parameters.callback.onCancel()
            val signed = Account(email)
            signedIn.removeIf { it.username == email }
            signedIn += signed
            parameters.callback.onSuccess(Result(signed))
        }
    }

    class Account(private val email: String) : IAccount by notCalled() {
        private val token = IdTokenService.microsoft.issue(email)

        override fun getUsername() = email

        override fun getIdToken() = token

        override fun getAuthority() = "https://login.microsoftonline.com/common"
    }

    class Result(private val account: IAccount) : IAuthenticationResult by notCalled() {
        override fun getAccount() = account
    }
}
