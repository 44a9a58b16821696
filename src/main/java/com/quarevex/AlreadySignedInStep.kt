package com.quarevex

// AlreadySignedInStep.kt (Extension function)
// This function is called when the error is related to the microsoft acc is already signed in.
suspend fun RegisterEmailFragment.alreadySignedInStep() {
}
