package com.utilities.singleton

import com.zenmedex.model.Organization

/** Hands the organisation that the user picked from one screen to the next. */
object DataHolder {
    var organization: Organization? = null
}
