/*
 * An immutable event wrapper for a check-user success. Its getter returns the reference passed to
 * the constructor.
 */
package com.login;

import com.login.model.CheckUserDataResponse;

/**
 * Posted by LoginRepository2.checkUser when check-user succeeds.
 */
public class CheckUserResponseWrapper {
    private final CheckUserDataResponse checkUserResponse;

    public CheckUserResponseWrapper(CheckUserDataResponse checkUserResponse) {
        this.checkUserResponse = checkUserResponse;
    }

    public CheckUserDataResponse getCheckUserResponse() {
        return checkUserResponse;
    }
}
