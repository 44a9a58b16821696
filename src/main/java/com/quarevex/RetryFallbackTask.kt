package com.quarevex

internal fun RetryFallbackTask(cardFragment: CreateCardFragment) {
    // Fallback retry also reruns the post-work flow.
    cardFragment.runPostWorkFlow()
}
