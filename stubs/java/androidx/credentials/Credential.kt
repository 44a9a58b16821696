// Stand-in for androidx.credentials.Credential (androidx.credentials is not served here).
package androidx.credentials

import android.os.Bundle

abstract class Credential(val type: String, val data: Bundle)
