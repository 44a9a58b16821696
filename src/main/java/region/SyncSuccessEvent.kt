package region

/**
 * Posted when the registered-region lookup does not succeed: the status (HTTP code, or "ENO01" for
 * a transport failure) and the message.
 */
class SyncSuccessEvent(val status: String, val message: String)
