package com.utilities

import android.app.Activity
import com.zenmedex.model.Organization

/**
 * Buttons of the app-update dialog: OK opens the store page of [forceUpdate], cancel only closes
 * the dialog.
 */
class ForceUpdatePopupListener(
    private val activity: Activity,
    private val forceUpdate: ForceUpdate
) : IDialogBoxListener {

    override fun getInputData(input: CharSequence) {}

    override fun onDialogOkPressed() {
        Utils.callBrowserOrAppByLink(activity, forceUpdate.mUrl)
    }

    override fun onDialogCancelPressed() {}

    override fun getListSelectData(position: Int, selectData: String?, selectDataUrl: String?, organization: Organization?) {}
}
