package com.utilities;

/**
 * The flow that asked for the e-mail code; type travels as the "SIGN_IN_TYPE" extra.
 */
public enum SignInType {
    NOTA("nota"),
    LOGIN("login"),
    REGISTER("register"),
    REGION_LOGIN("region-login");

    private final String type;

    SignInType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
