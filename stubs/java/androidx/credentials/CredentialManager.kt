// Stand-in for androidx.credentials.CredentialManager (androidx.credentials is not served here and
// no credential provider runs under Robolectric). getCredential answers with the credential of the
// account a test or run has signed in through [signedInCredential] (for Google sign-in a
// GoogleIdTokenCredential), or fails as the real one does when the user has no credential.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

class CredentialManager private constructor(private val context: Context) {

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val credential = signedInCredential ?: throw NoCredentialException("No credentials available")
        if (request.credentialOptions.none { it.type == credential.type }) {
            throw NoCredentialException("No credentials of the requested type available")
        }
        return GetCredentialResponse(credential)
    }

    /** Clears the remembered credential state only; the signed-in account stays. */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    }

    companion object {
        /** The account's credential, set by a test or run; null means no account is signed in. */
        @JvmStatic
        var signedInCredential: Credential? = null

        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager(context)
    }
}
