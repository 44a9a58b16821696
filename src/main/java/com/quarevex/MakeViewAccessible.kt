/*
 * Marks the fragment's root view as important for accessibility; requireView throws if the
 * fragment has no view.
 */
package com.quarevex

import android.view.View

internal fun RegisterEmailFragment.makeViewAccessible() {
    requireView().importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}
