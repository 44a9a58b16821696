/*
 * Only forwards to the fragment's runPostWorkFlow, passing nothing and returning nothing.
 */
package com.quarevex

internal fun UpdateStateTask(cardFragment: AddCardFieldsFragment) {
    cardFragment.runPostWorkFlow()
}
