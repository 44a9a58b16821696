// Stand-in for androidx.credentials.CustomCredential (androidx.credentials is not served here).
// The real googleid GoogleIdTokenCredential extends it through this constructor.
package androidx.credentials

import android.os.Bundle

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)
