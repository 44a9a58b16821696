package app.cardissue

/**
 * The screen DashboardPresenter and the card steps report to. Every call is optional for an
 * implementing screen.
 */
interface DashboardView {
    fun setLoading(loading: Boolean) {}

    fun onLoginEmailSuccess(email: String) {}

    /** Tells the screen whether the card detail is being loaded. */
    fun onCardDetailLoadingChanged(isForCardDetailLoading: Boolean) {}

    /** Hands the screen the id of the card to act on; it then asks for an integrity token. */
    fun onCardIdReceived(cardId: String) {}
}
