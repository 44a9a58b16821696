/*
 * Starts an organisation search for the registration fragment, passing the app type, the app
 * version name, the device model and manufacturer, and the given advanced filters.
 */
package com.quarevex

import android.os.Build
import com.zenmedex.model.AdvancedFilters
import com.utilities.Utils
import app.resources.StringIds

internal fun sendFilterDetails(
    fragment: RegisterEmailFragment,
    filters: AdvancedFilters
) {
    // This is null when the fragment is detached, while requireActivity below throws in that case.
    val context = fragment.activity

    // Start the organisation search with the appropriate parameters from the fragment context
    fragment.sendOrganisationRequest(
        context,
        fragment.requireActivity().resources.getString(StringIds.app_type),
        fragment.requireActivity().resources.getString(StringIds.app_type),
        "id123",
        Utils.getVersionCodeName(fragment.activity, false),
        Build.MODEL,
        filters,
        "10",
        "0",
        Build.MANUFACTURER
    )
}
