package com.utilities

/**
 * Answer of a permission request (see AskPermission).
 */
interface IDialogPermissionListener {
    fun onDialogAllowPressed()
    fun onDialogDenyPressed()
}
