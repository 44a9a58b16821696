package com.utilities;

/**
 * The role a screen reader announces for a view; see RoleAccessibilityDelegate.
 */
public enum AccessibilityRolesEnum {
    BUTTON("button"),
    IMAGE_BUTTON("image button"),
    TEXT("text"),
    IMAGE("image"),
    LINK("link"),
    HEADING("heading"),
    PHONE_NUMBER("phone number"),
    EDIT_BOX("edit box");

    private final String role;

    AccessibilityRolesEnum(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
