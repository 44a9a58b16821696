// Stand-in for androidx.credentials.GetCustomCredentialOption (androidx.credentials is not served
// here). The real googleid GetGoogleIdOption extends it through this constructor.
package androidx.credentials

import android.content.ComponentName
import android.os.Bundle

open class GetCustomCredentialOption(
    type: String,
    requestData: Bundle,
    val candidateQueryData: Bundle,
    val isSystemProviderRequired: Boolean,
    val isAutoSelectAllowed: Boolean = false,
    val allowedProviders: Set<ComponentName> = emptySet()
) : CredentialOption(type, requestData)
