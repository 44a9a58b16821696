/*
 * Carries the status, message and code of a failed logout request.
 */
package app.auth.remote

class AuthError(private val status: String, val errorMessage: String, val errorCode: String)
