// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here): the
// signed-in account, with its email and the ID token Firebase issued for it.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val email: String?, private val idToken: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}
