/*
 * Simulates connectivity changes while the app runs on a StartApp.Device, to check the "no
 * internet" screen. Each test gets a reset backend, a fresh database and a new device, which is
 * closed afterwards. The network helper rewrites the shadowed ConnectivityManager and then
 * broadcasts the change. The test waits for the welcome screen, removes the network and expects
 * NoInternetConnectionActivity. It then restores Wi-Fi, expects no extra screen, and closes the
 * screen with its up arrow.
 */
package com.utilities.nointernetconnection

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.dorbedex.dorbedex.NoInternetConnectionActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.StartupTest
import com.dorbedex.dorbedex.WelcomeAddIdCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import standin.Backend
import standin.StartApp

/** Jobs 12.1-12.2: losing the network opens the "no internet" screen (manifest receiver); back from it returns. */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the ConnectivityManager whose Robolectric shadow the network helper rewrites.
     */
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private lateinit var device: StartApp.Device

    @Before
    fun setUp() {
        Backend.reset()
        Backend.start()
        StartupTest.freshDatabase()
        // The device is created after the backend and database are prepared, so its startup sees
        // both.
        device = StartApp.Device()
    }

    @After
    fun tearDown() = device.close()

    /** As the system does: the default network changes (none, or Wi-Fi), then CONNECTIVITY_ACTION goes out. */
    private fun network(wifi: Boolean) {
        if (wifi) {
            // The arguments are the detailed state, the network type, subtype 0, available true
            // and the coarse state.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            // The capabilities are set after the info so that activeNetwork refers to the new
            // Wi-Fi network, and a transport check on it finds Wi-Fi.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        } else {
            // A null active network info means there is no default network.
            shadowOf(connectivity).setActiveNetworkInfo(null)
        }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun losingTheNetworkOpensTheNoInternetScreenAndBackReturns() {
        // Fifteen seconds of running lets a fresh start reach the welcome screen; the test treats
        // the last list element as the current screen.
        assertEquals(WelcomeAddIdCard::class.java, device.run(seconds = 15).last().javaClass)

        network(wifi = false)
        val screens = device.run(seconds = 5)
        val noInternet = screens.last()
        assertEquals(NoInternetConnectionActivity::class.java, noInternet.javaClass)
        // The screen must carry the noInternetStatus text in its CONNECTION_STATUS extra.
        assertEquals(app.getString(R.string.noInternetStatus), noInternet.intent.getStringExtra("CONNECTION_STATUS"))

        // The network comes back: Wi-Fi is no reason for another screen; the up arrow goes back.
        network(wifi = true)
        // Equal list sizes mean that regaining Wi-Fi opened no new activity.
        assertEquals(screens.size, device.run(seconds = 4).size)
        // The up arrow is taken to be the toolbar's only ImageButton child; single() fails if
        // there are none or several.
        val toolbar = noInternet.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        // isFinishing shows that the up arrow finished the screen.
        assertTrue(noInternet.isFinishing)
    }
}
