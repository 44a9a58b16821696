/*
 * Wraps an activate-cards reply, possibly null, so it can be posted as an event.
 */
package com.telsanor

import com.telsanor.model.ActivateCardResponse

data class ActivateCardResponseEvent(val event: ActivateCardResponse?)
