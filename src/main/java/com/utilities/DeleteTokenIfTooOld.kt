/*
 * Deletes the stored SSO token for the given email through the database helper.
 */
package com.utilities

import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo

fun deleteTokenIfTooOld(databaseHelper: DatabaseHelperDashBoardInfo, email: String) {
    databaseHelper.deleteSsoToken(email)
}
