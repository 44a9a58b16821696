package scandata

import timber.log.Timber

/**
 * Marks the places where a scan-data map cannot be produced on this build.
 */
object ScanDataMaps {
    @JvmStatic
    fun unavailable() {
        Timber.w("Scan data map unavailable")
    }
}
