/*
 * Wraps a successful logout response so it can be posted.
 */
package app.auth.remote

import com.dorrivio.model.LogoutDataResponse

class LogoutResult(val logoutData: LogoutDataResponse)
