// Stand-in for androidx.credentials.CredentialOption (androidx.credentials is not served here).
package androidx.credentials

import android.os.Bundle

abstract class CredentialOption(val type: String, val requestData: Bundle)
