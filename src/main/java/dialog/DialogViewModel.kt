package dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Carries the answer of a two-button dialog to the screen that observes it: okEvent for the
 * positive button, cancelEvent for the negative one.
 */
class DialogViewModel : ViewModel() {

    private val _okEvent = MutableLiveData<Unit>()
    val okEvent: LiveData<Unit> = _okEvent

    private val _cancelEvent = MutableLiveData<Unit>()
    val cancelEvent: LiveData<Unit> = _cancelEvent

    fun onPositiveAction() {
        _okEvent.value = Unit
    }

    fun onNegativeAction() {
        _cancelEvent.value = Unit
    }
}
