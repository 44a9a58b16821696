package location

import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Message
import timber.log.Timber
import java.util.Locale

/**
 * Turns a position into "zip&@countryCode#countryName" on a background thread and hands it to the
 * handler as message 1 with the text under "address". The parts the geocoder does not know read
 * "null".
 */
object AddressLookup {

    @JvmStatic
    fun getAddressFromLocation(latitude: Double, longitude: Double, context: Context, handler: Handler) {
        Thread {
            var result: String? = null
            try {
                @Suppress("DEPRECATION")
                val addresses = Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
                val address = addresses?.firstOrNull()
                if (address != null) {
                    result = address.postalCode + "&@" + address.countryCode + "#" + address.countryName
                }
            } catch (e: Exception) {
                Timber.e(e, "Unable to get the address from the location")
            } finally {
                val message = Message.obtain()
                message.target = handler
                if (result != null) {
                    message.what = 1
                    val bundle = Bundle()
                    bundle.putString("address", result)
                    message.data = bundle
                }
                message.sendToTarget()
            }
        }.start()
    }
}
