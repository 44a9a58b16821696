package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import timber.log.Timber

/**
 * Reads the device's last known position from the GPS or network provider, once, when it is
 * built. Callers ask for the location permission and check that location services are on first.
 */
class LocationHelper(context: Context) {

    private var location: Location? = null

    init {
        location = readLastKnownLocation(context)
    }

    /**
     * The GPS fix is preferred; the network fix is used when GPS has none. A missing permission
     * leaves the location unknown.
     */
    @SuppressLint("MissingPermission")
    private fun readLastKnownLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            providers.filter { manager.isProviderEnabled(it) }
                .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        } catch (e: SecurityException) {
            Timber.e(e, "Location permission not granted")
            null
        }
    }

    fun isAvailable(): Boolean = location != null

    /** 0.0 when no location is known. */
    fun getLatitude(): Double = location?.latitude ?: 0.0

    /** 0.0 when no location is known. */
    fun getLongitude(): Double = location?.longitude ?: 0.0
}
