package app.widget

/**
 * Told whether the card picked for the home-screen widget has expired.
 */
interface ExpiredWidgetCallback {
    fun onCardExpiredChanged(isIdCardExpired: Boolean)
}
