package com.quarevex

internal fun UpdateStateTask(cardFragment: CreateCardFragment) {
    // Delegates entirely to the fragment's post-work flow.
    cardFragment.runPostWorkFlow()
}
