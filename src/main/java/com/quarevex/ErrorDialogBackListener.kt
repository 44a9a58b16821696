/*
 * Listener for the load-error dialog whose only action is on cancel: it pops the latest back-stack
 * entry of the activity holding the given fragment, which must still be attached because of the
 * !!.
 */
package com.quarevex

import com.zenmedex.model.Organization
import com.utilities.IDialogBoxListener

class ErrorDialogBackListener(addRequestFragment: AddRequestFragment) : IDialogBoxListener {
    override fun onDialogOkPressed() { //nothing to implement

    }

    override fun getListSelectData(
        selectedPosition: Int,
        selectData: String,
        selectDataUrl: String,
        organization: Organization
    ) { //nothing to implement

    }

    override fun getInputData(input: CharSequence) { //nothing to implement

    }

    override fun onDialogCancelPressed() {
        fragment.activity!!.supportFragmentManager.popBackStack()
    }

    private val fragment: AddRequestFragment = addRequestFragment
}
