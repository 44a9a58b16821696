/*
 * Calls showImageSourceDialogFor(false) only while the fragment is attached to an activity that
 * isn't finishing.
 */
package com.quarevex

internal fun HideLoaderTask(cardFragment: AddCardFieldsFragment) {
    if (!cardFragment.isAdded || cardFragment.activity == null || cardFragment.requireActivity().isFinishing) {
        return
    }
    cardFragment.showImageSourceDialogFor(false)
}
