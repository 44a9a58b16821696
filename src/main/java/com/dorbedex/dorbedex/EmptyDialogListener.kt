package com.dorbedex.dorbedex

import com.zenmedex.model.Organization
import com.utilities.IDialogBoxListener

/**
 * Empty IDialogBoxListener implementation; all methods are no-ops.
 */
class EmptyDialogListener : IDialogBoxListener {
    /**
     * Usable wherever an IDialogBoxListener is required but input, buttons and list picks need no
     * reaction.
     */
    override fun getInputData(input: CharSequence) {
        // No-op: placeholder listener
    }

    override fun onDialogCancelPressed() {
        // No-op: placeholder listener
    }

    override fun onDialogOkPressed() {
        // No-op: placeholder listener
    }

    override fun getListSelectData(
        position: Int,
        selectData: String,
        selectDataUrl: String,
        organization: Organization
    ) {
        // No-op: placeholder listener
    }
}
