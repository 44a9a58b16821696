/*
 * An immutable event wrapper whose getter returns the response it was built with. Subscribers tell
 * it apart from AuthenticateResponseWrapper by its type alone.
 */
package com.login;

import com.login.model.AuthenticateDataResponse;

/**
 * Posted by LoginRepository2.authenticateUser when authenticate-user succeeds.
 */
public class AuthenticateResponseHolder {
    private final AuthenticateDataResponse authenticateResponse;

    public AuthenticateResponseHolder(AuthenticateDataResponse authenticateResponse) {
        this.authenticateResponse = authenticateResponse;
    }

    public AuthenticateDataResponse getAuthenticateResponse() {
        return authenticateResponse;
    }
}
