/*
 * Runs the fragment's post-work flow, the same call that RetryFallbackTask and UpdateStateTask
 * make.
 */
package com.quarevex

internal fun RetryStateTask(cardFragment: AddCardFieldsFragment) {
    cardFragment.runPostWorkFlow()
}
