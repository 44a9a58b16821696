/*
 * Saves a chosen region: a non-empty display name first updates the region label on the main
 * thread, then the region's abbreviation is stored as both the current and the default region in
 * shared preferences and read back for logging.
 */
package com.quarevex

import com.zalvenor.model.Region
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun RegisterEmailFragment.saveRegionSelection(newCurrentRegion: String?, region: Region) {
    if (!newCurrentRegion.isNullOrEmpty()) {
        // The label is a view, so it is set on the main dispatcher; the storing below runs on the
        // caller's context.
        withContext(Dispatchers.Main) {
            showRegionText(newCurrentRegion)
        }
    }

    // Set both current and default region
    sharedPrefs!!.putString(context, "CURRENT_REGION", region.abbr)
    sharedPrefs!!.putString(context, "DEFAULT_REGION", region.abbr)

    // Log the actual stored values to confirm
    val currentRegion = sharedPrefs!!.getString(context, "CURRENT_REGION")
    // Reading both keys back logs what was actually stored rather than the value passed in.
    val defaultRegion = sharedPrefs!!.getString(context, "DEFAULT_REGION")

    Timber.tag(RegisterEmailFragment.tag).d("Current region set: %s", currentRegion)
    Timber.tag(RegisterEmailFragment.tag).d("Default region set: %s", defaultRegion)
}
