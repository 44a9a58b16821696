// Stand-in for androidx.credentials.exceptions.NoCredentialException (androidx.credentials is not
// served here).
package androidx.credentials.exceptions

class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage)
