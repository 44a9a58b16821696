// Stand-in for com.google.android.gms.auth.api.identity.SignInCredential (the legacy One Tap API of
// play-services-auth, which is not served here).
package com.google.android.gms.auth.api.identity

class SignInCredential(val id: String, val googleIdToken: String?)
