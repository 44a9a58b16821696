// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth is not served here).
package com.google.firebase.auth

class GetTokenResult(val token: String?)
