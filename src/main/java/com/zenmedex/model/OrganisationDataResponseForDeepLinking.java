/*
 * Gson target for the deep-link organisation lookup. It has the same status and error keys as the
 * search response but carries a single "organization" object instead of a list.
 */
package com.zenmedex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Organisation lookup response for a deep link: status (error code/message when it failed) and the
 * organisation the link names.
 */
public class OrganisationDataResponseForDeepLinking {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    /**
     * Boxed Integer, which is null when the key is absent.
     */
    @SerializedName("total-found")
    @Expose
    private Integer totalFound;
    /**
     * Stays null when the response has no "organization" key, so callers need a null check before
     * reading from it.
     */
    @SerializedName("organization")
    @Expose
    private Organization organization;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getTotalFound() {
        return totalFound;
    }

    public Organization getOrganization() {
        return organization;
    }
}
