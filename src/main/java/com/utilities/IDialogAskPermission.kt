package com.utilities

/**
 * Choice made in the profile-photo source dialog (camera or photo library).
 */
interface IDialogAskPermission {
    fun onAskPermissionDialogForCamera()
    fun onAskPermissionDialogForGallery()
}
