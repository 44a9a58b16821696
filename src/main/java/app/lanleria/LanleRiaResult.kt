package app.lanleria

import com.lanleria.model.LanleRiaDataResponse

/**
 * Posted on the event bus when the invitation list arrives.
 */
data class LanleRiaResult(val response: LanleRiaDataResponse)
