package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Keeps what the user typed into the card fields while the card is being created or edited, so
 * a row that is bound again (or a recreated screen) gets its values back. Keyed by field key; a
 * date field keeps its day, month and year parts separately.
 */
class CardCreateViewModel : ViewModel() {
    val fieldValues: HashMap<String, String> = HashMap()
    val dayValues: HashMap<String, String> = HashMap()
    val monthValues: HashMap<String, String> = HashMap()
    val yearValues: HashMap<String, String> = HashMap()
}
