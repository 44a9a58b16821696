package com.dorbedex.dorbedex

/**
 * Preference keys read at startup.
 */
object SharedPreferenceConstants {
    const val KEY_IS_REGISTERED = "IS_REGISTERED"
    const val KEY_REGION_NAME = "REGION_NAME"
    const val KEY_IS_BIO_METRIC = "IS_BIO_METRIC"
    const val KEY_REGION_APIS = "REGION_APIS"
    const val KEY_MOBILE = "MOBILE"
    const val KEY_PASSWORD = "PASSWORD"
    const val KEY_FCM_TOKEN = "DEVICE_NOTIFICATION_TOKEN"
}
