// Stand-in for com.google.android.gms.auth.api.identity.SignInClient (the legacy One Tap API of
// play-services-auth, which is not served here).
package com.google.android.gms.auth.api.identity

import android.content.Intent

interface SignInClient {
    fun getSignInCredentialFromIntent(data: Intent?): SignInCredential
}
