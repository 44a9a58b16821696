/*
 * Wraps a successful authenticate-user response so it can be posted.
 */
package app.auth.remote

import com.dorrivio.model.UnLinkDataResponse

class UnlinkResult(val unlinkData: UnLinkDataResponse)
