package com.utilities

/**
 * Told when the user confirms removing the profile photo.
 */
interface IDialogRemoveProfilePhoto {
    fun doRemoveProfilePhoto()
}
