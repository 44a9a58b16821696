package com.quarevex

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat

internal class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
    /**
     * Clears the click and long-click flags each time an event is populated, so services do not
     * announce the view as actionable.
     */
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        host.isClickable = false
        host.isLongClickable = false
    }
}
