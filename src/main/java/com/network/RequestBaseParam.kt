/*
 * Base for request bodies that Gson serializes. Each subclass instance carries the app value,
 * device model, make, OS version, rooted flag and a device id read from the given Context at
 * construction.
 */
package com.network

import android.content.Context
import android.os.Build
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.utilities.Constants
import com.utilities.DeviceID

/**
 * Description: Added this class as a SuperClass for Common Apis body RequestParams
 */
abstract class RequestBaseParam(context: Context) {

    @Expose
    @SerializedName("app")
    private val app: String = "id123"

    @Expose
    @SerializedName("device-model")
    var deviceModel = Build.MODEL

    /**
     * This is computed once per instance while the constructor runs, so every subclass must pass a
     * usable Context up.
     */
    @Expose
    @SerializedName("device-id")
    var deviceId = DeviceID().getDeviceId(context)

    @Expose
    @SerializedName("device-make")
    var deviceMake = Build.MANUFACTURER

    @Expose
    @SerializedName("device-os-version")
    var deviceOsVersion = Build.VERSION.RELEASE

    @Expose
    @SerializedName("device-rooted")
    private val isDeviceRooted = Constants.IS_DEVICE_ROOTED

}
