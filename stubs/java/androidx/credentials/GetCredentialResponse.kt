// Stand-in for androidx.credentials.GetCredentialResponse (androidx.credentials is not served here).
package androidx.credentials

class GetCredentialResponse(val credential: Credential)
