/*
 * Accessibility delegate that sets a view's content description, role description and class name
 * whenever its node info is built. A heading role makes the host focusable but not clickable. A
 * phone-number role puts a space after each digit.
 */
package com.utilities

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Sets the content description and role for a view for accessibility
 */

class RoleAccessibilityDelegate(
    private val content: String,
    private val role: String?,
    private val className: String?
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)


        var accessibilityContent = content

        // When role is null, the comparison is false, so the content is used unchanged.
        if (role.equals(AccessibilityRolesEnum.HEADING.role, ignoreCase = true)) {
           host.isFocusable = true
            host.isClickable = false
        } else if (role.equals(AccessibilityRolesEnum.PHONE_NUMBER.role, ignoreCase = true)) {
            val builder = StringBuilder()
            for (char in content) {
                if (char.isDigit()) {
                    builder.append(char).append(' ')
                } else {
                    builder.append(char)
                }
            }
            // Example: "555-1234" builds "5 5 5 -1 2 3 4 ", and trim drops the final space.
            accessibilityContent = builder.toString().trim()
        }

        info.contentDescription = accessibilityContent

        // A null or blank role or className leaves the values set by super in place.
        if (!role.isNullOrBlank()) {
            info.roleDescription = role
        }

        if (!className.isNullOrBlank()) {
            info.className = className // e.g., "android.widget.TextView"
        }
    }
}
