package com.utilities;

/**
 * The actions a screen can hand on to the next one; actionName is the value sent to the server as
 * "action".
 */
public enum ActionEnum {
    NONE("none"),
    REGISTER("register"),
    RESTORE("restore"),
    SSO_REGION_CHANGE("sso-region-change"),
    MULTI_REGION_LOGIN_CLICKED("multi-region-login-clicked"),
    OPEN_SECURITY_SETTINGS("open-security-settings"),
    OPEN_ACCOUNT_REGIONS("open-account-regions"),
    OPEN_DASHBOARD("open-dashboard"),
    THEME_CHANGE("theme-change"),
    ADD_CREDENTIAL("add-credential"),
    UPDATE_CREDENTIAL("update-credential"),
    UNLINK_CREDENTIAL("unlink-credential"),
    ADD_ALTERNATE_EMAIL("add-alternate-email"),
    UNLINK_ALTERNATE_EMAIL("unlink-alternate-email"),
    UNLINK_DEVICE("unlink-device"),
    UNLINK_CARD("unlink-card");

    private final String actionName;

    ActionEnum(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }
}
