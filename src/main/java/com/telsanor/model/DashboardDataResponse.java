/*
 * Receives the sync-user-data JSON through Gson, with fields named by the hyphenated keys in
 * @SerializedName, and exposes them through getters only.
 */
package com.telsanor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telsanor.model.submodel.Card;
import com.telsanor.model.submodel.Device;
import com.telsanor.model.submodel.User;

import java.util.ArrayList;

/**
 * The sync-user-data response: its status (and error code/message when it failed), the user, the
 * user's cards and registered devices.
 */
public class DashboardDataResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("user")
    @Expose
    private User user;
    /**
     * Starts as an empty list, so a reply without a "cards" key still gives callers a list to
     * iterate.
     */
    @SerializedName("cards")
    @Expose
    private ArrayList<Card> cards = new ArrayList<>();
    /**
     * Starts as an empty list for the same reason when the reply has no "devices" key.
     */
    @SerializedName("devices")
    @Expose
    private ArrayList<Device> devices = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }
}
