package organisation.search

/**
 * Posted on the event bus when an organisation search fails: the server's status and count, or
 * "failed"/"0" for transport and HTTP errors.
 */
data class OrganisationErrorEvent(
    val status: String?,
    val totalFound: String?,
    val errorMessage: String?,
    val errorCode: String?
)
