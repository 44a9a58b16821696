package com.login

/**
 * The progress contract between a request and the screen that started it: onLearnMore and
 * onRegisterClicked run before a request is sent (prepare and show the progress dialog),
 * onLoginSuccess runs when the request has ended, whatever its outcome (dismiss the dialog).
 */
interface LoginCallbacks {
    fun onLoginSuccess()
    fun onRegisterClicked()
    fun onLearnMore()
}
