package com.utilities

import android.content.Context
import app.prefs.PreferenceStore

class ToggleButtonByDefaultOn {
    /**
     * Turns the identity card toggle options on by default.
     * @param sharedPreferenceData : getting the sharedPreferenceData class object to store data in pref
     */
    fun setToggleButtonByDefaultOn(context: Context?, sharedPreferenceData: PreferenceStore) {
        // Each flag is written as true unconditionally, so calling this overwrites any choice the
        // user already saved for these options.
        sharedPreferenceData.putBoolean(context, "ID_CARD_SHOW_BAR_CODE_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_NAME_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_CONTACT_INFO_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_ADDRESS_ALLOW", true)
    }
}
