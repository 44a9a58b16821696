package cardinfo

/**
 * Posted when the card-info call fails: status, message and error code.
 */
class CardInfoErrorEvent(val status: String?, val errorMessage: String?, val errorCode: String?)
