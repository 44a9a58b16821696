// Stand-in for com.google.firebase.auth.FirebaseAuth and its `Firebase.auth` accessor (firebase-auth
// is not served here and Firebase's servers are out of reach). signInWithCredential checks the Google
// ID token as Firebase does (one that Google's token service issued) and signs in its account, with a
// Firebase ID token from Firebase's token service (standin.IdTokenService.firebase); any other fails,
// as Firebase does for a credential it does not accept.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import standin.IdTokenService

class FirebaseAuth private constructor() {

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val email = IdTokenService.google.email((credential as? GoogleAuthCredential)?.idToken)
            ?: return Tasks.forException(IllegalStateException("The credential was not accepted"))
        return Tasks.forResult(AuthResult(FirebaseUser(email, IdTokenService.firebase.issue(email))))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
