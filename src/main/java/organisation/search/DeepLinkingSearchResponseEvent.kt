package organisation.search

import com.zenmedex.model.OrganisationDataResponseForDeepLinking

/**
 * Posted on the event bus when the organisation lookup for a deep link succeeds.
 */
data class DeepLinkingSearchResponseEvent(val response: OrganisationDataResponseForDeepLinking)
