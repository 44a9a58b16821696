/*
 * Same behaviour as ErrorDialogBackListener: the empty callbacks ignore OK, list and input events,
 * and cancel pops the attached activity's fragment back stack.
 */
package com.quarevex

import com.zenmedex.model.Organization
import com.utilities.IDialogBoxListener

class ErrorDialogBackListenerAlt(addRequestFragment: AddRequestFragment) : IDialogBoxListener {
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
