/*
 * Gson target for the organisation search response. Deserialisation is the only thing that fills
 * its fields; there are no setters, and callers read the values through the getters.
 */
package com.zenmedex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Organisation search response: status (error code/message when it failed), how many matched and
 * the organisations of this page.
 */
public class OrganisationDataResponse {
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
     * Boxed, so it is null when the key is missing from the response. Unboxing it into an int in
     * that case throws NullPointerException.
     */
    @SerializedName("total-found")
    @Expose
    private Integer totalFound;
    /**
     * Starts as an empty list, so a response without an "organizations" key yields an empty list
     * instead of null. The getter returns this same list, not a copy.
     */
    @SerializedName("organizations")
    @Expose
    private ArrayList<Organization> organizations = new ArrayList<>();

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

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }
}
