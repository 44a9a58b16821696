// Stand-in for androidx.credentials.GetCredentialRequest (androidx.credentials is not served here).
package androidx.credentials

/**
 * Holds the credential options the Builder collects; an empty list is accepted in this stub,
 * unlike androidx.credentials, which throws.
 */
class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val credentialOptions = ArrayList<CredentialOption>()

        fun addCredentialOption(credentialOption: CredentialOption): Builder {
            credentialOptions.add(credentialOption)
            return this
        }

        fun build(): GetCredentialRequest = GetCredentialRequest(credentialOptions.toList())
    }
}
