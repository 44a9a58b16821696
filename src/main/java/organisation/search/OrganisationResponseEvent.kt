package organisation.search

import com.zenmedex.model.OrganisationDataResponse

/**
 * Posted on the event bus when an organisation search succeeds.
 */
data class OrganisationResponseEvent(val response: OrganisationDataResponse)
