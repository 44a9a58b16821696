/*
 * An immutable event wrapper for a successful authenticate-user response. Its getter returns the
 * reference passed to the constructor.
 */
package com.login;

import com.login.model.AuthenticateDataResponse;

/**
 * Posted by LoginRepository when authenticate-user succeeds.
 */
public class AuthenticateResponseWrapper {
    private final AuthenticateDataResponse response;

    public AuthenticateResponseWrapper(AuthenticateDataResponse response) {
        this.response = response;
    }

    public AuthenticateDataResponse getResponse() {
        return response;
    }
}
