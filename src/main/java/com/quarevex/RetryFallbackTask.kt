/*
 * Forwards straight to the fragment's runPostWorkFlow, with no checks or state of its own.
 */
package com.quarevex

internal fun RetryFallbackTask(cardFragment: AddCardFieldsFragment) {
    cardFragment.runPostWorkFlow()
}
