package com.zenmedex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Advanced filters of the organisation search: only SSO-enabled organisations, and the e-mail
 * domain they serve.
 */
public class AdvancedFilters {
    @SerializedName("sso-enabled")
    @Expose
    private Boolean ssoEnabled;
    @SerializedName("domain")
    @Expose
    private String domain;

    public Boolean getSsoEnabled() {
        return ssoEnabled;
    }

    public void setSsoEnabled(Boolean ssoEnabled) {
        this.ssoEnabled = ssoEnabled;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
