package com.login;

/**
 * The identity provider a sign-in or a card token came from; value is what is sent as
 * "source-idp" and stored with the SSO tokens (NONE has none).
 */
public enum SsoProvider {
    NONE(null),
    SSO("sso"),
    GOOGLE("google"),
    MICROSOFT("microsoft");

    private final String value;

    SsoProvider(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
