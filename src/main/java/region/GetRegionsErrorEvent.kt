package region

/**
 * Posted when a region service call fails: the HTTP code and reason phrase, or "ENO01" and the
 * transport error's message.
 */
class GetRegionsErrorEvent(val errorCode: String, val errorMessage: String)
