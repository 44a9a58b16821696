package com.telsanor;

import com.telsanor.model.PushDeviceNotificationTokenDataResponse;

/**
 * The data holder to hold the push device token response.
 */
public class PushTokenDataHolder {

    private PushDeviceNotificationTokenDataResponse pushTokenResponse;

    /**
     * Package-private, so only code in com.telsanor can create one; the response is stored as
     * given, including null.
     */
    PushTokenDataHolder(PushDeviceNotificationTokenDataResponse pushTokenResponse) {
        this.pushTokenResponse = pushTokenResponse;
    }

    public PushDeviceNotificationTokenDataResponse getPushTokenResponse() {
        return  pushTokenResponse;
    }
}
