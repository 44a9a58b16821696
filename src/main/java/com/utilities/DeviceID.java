/*
 * Builds a device identifier string from the platform's ANDROID_ID setting, with a fixed
 * app-specific suffix appended.
 */
package com.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

public class DeviceID {

    @SuppressLint("HardwareIds")
    public String getDeviceId(Context context) {

        String deviceId;
        String deviceIdString;
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID would yield the text "null" ahead of the suffix.
        deviceIdString = deviceId + ":com.example.walletapp";
        return deviceIdString;

    }
}
