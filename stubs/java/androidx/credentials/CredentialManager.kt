// Stand-in for androidx.credentials.CredentialManager (its provider, Google sign-in, does not run here).
// getCredential answers for the Google account a test or run has signed in through [signedInAccount]: a
// GoogleIdTokenCredential with an ID token that Google's token service (standin.IdTokenService.google) issues
// for it; with no account it fails as the real one does when the user has no credential.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import standin.IdTokenService

class CredentialManager private constructor(private val context: Context) {

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val email = signedInAccount ?: throw NoCredentialException("No credentials available")
        if (request.credentialOptions.none { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }) {
            throw NoCredentialException("No credentials of the requested type available")
        }
        return GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setIdToken(IdTokenService.google.issue(email)).build())
    }

    /** Clears the remembered credential state only; the signed-in account stays. */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    }

    companion object {
        /** The email of the Google account signed in on the device, set by a test or run; null means none. */
        @JvmStatic
        var signedInAccount: String? = null

        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager(context)
    }
}
