package com.quarevex

internal fun RetryStateTask(cardFragment: CreateCardFragment) {
    // Same post-work flow as the update path.
    cardFragment.runPostWorkFlow()
}
