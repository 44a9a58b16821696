/*
 * An immutable event wrapper whose getter returns the auto-register response it was built with.
 */
package com.login;

import com.login.model.AutoRegisterDataResponse;

/**
 * Posted by LoginRepository when auto-register succeeds.
 */
public class AutoRegisterResponseWrapper {
    private final AutoRegisterDataResponse response;

    public AutoRegisterResponseWrapper(AutoRegisterDataResponse response) {
        this.response = response;
    }

    public AutoRegisterDataResponse getResponse() {
        return response;
    }
}
