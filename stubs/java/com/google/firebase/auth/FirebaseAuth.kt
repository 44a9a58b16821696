// Stand-in for com.google.firebase.auth.FirebaseAuth and its `Firebase.auth` accessor (firebase-auth
// is not served here and Firebase's servers are out of reach). signInWithCredential signs in the
// account a test or run has set in [account]; with none set it fails, as Firebase does for a
// credential it does not accept.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseAuth private constructor() {

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = account
            ?: return Tasks.forException(IllegalStateException("The credential was not accepted"))
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        /** The account Firebase signs in, set by a test or run. */
        @JvmStatic
        var account: FirebaseUser? = null

        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
