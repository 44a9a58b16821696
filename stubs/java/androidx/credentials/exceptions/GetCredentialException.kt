// Stand-in for androidx.credentials.exceptions.GetCredentialException (androidx.credentials is not
// served here).
package androidx.credentials.exceptions

abstract class GetCredentialException(val type: String, val errorMessage: CharSequence?) :
    Exception(errorMessage?.toString())
