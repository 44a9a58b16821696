/*
 * Builds a list of the stored alternate emails and the stored EMAIL_ID address.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.fetchEmailList(context: SplashScreen): ArrayList<String> {
    val alternateEmails = prefsHelper.getStringList(context, "ALTERNATE_EMAILS")
    val email = prefsHelper.getString(context, "EMAIL_ID")
    val emailIds = ArrayList<String>()
    emailIds.addAll(alternateEmails)
    // The EMAIL_ID address is added last, after all the alternates.
    emailIds.add(email)
    return emailIds
}
