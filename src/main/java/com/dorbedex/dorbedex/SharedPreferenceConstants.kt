/*
 * Keys under which startup values are stored in preferences. Several constant names differ from
 * the stored strings, for example KEY_MOBILE is "EMAIL_ID" and KEY_PASSWORD is "USER_TOKEN", so
 * readers must go through these constants.
 */
package com.dorbedex.dorbedex

/**
 * Preference keys read at startup.
 */
object SharedPreferenceConstants {
    const val KEY_IS_REGISTERED = "IS_REGISTERED"
    const val KEY_REGION_NAME = "DEFAULT_REGION"
    const val KEY_IS_BIO_METRIC = "IS_BIO_METRIC"
    const val KEY_REGION_APIS = "REGION_APIS"
    const val KEY_MOBILE = "EMAIL_ID"
    const val KEY_PASSWORD = "USER_TOKEN"
    const val KEY_FCM_TOKEN = "DEVICE_NOTIFICATION_TOKEN"
}
