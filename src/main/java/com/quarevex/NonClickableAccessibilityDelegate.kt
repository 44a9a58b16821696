package com.quarevex

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal class NonClickableAccessibilityDelegate : AccessibilityDelegateCompat() {
    /**
     * Clears the click and long-click flags on the node info exposed to services, so they do not
     * announce the view as actionable.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.isClickable = false
        info.isLongClickable = false
    }
}
