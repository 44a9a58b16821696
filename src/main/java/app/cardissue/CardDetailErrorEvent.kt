package app.cardissue

/**
 * Posted when a card request fails: status, message and code (null values become "").
 */
class CardDetailErrorEvent(status: String?, errorMessage: String?, errorCode: String?) {
    val status: String = status ?: ""
    val errorMessage: String = errorMessage ?: ""
    val errorCode: String = errorCode ?: ""
}
