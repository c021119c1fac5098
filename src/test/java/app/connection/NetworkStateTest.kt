/*
 * Checks isNetworkAvailable, isWifiConnected and isMobileConnected against Robolectric's shadow
 * ConnectivityManager. The test sets the active network info and adds networks by type, then
 * compares all three answers as one list after each step.
 */
package app.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkStateTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Builds a NetworkInfo whose detailed and coarse states agree, either connected or
     * disconnected; subtype 0 and isAvailable true are fixed, so only the type and the connected
     * flag vary.
     */
    private fun info(type: Int, connected: Boolean): NetworkInfo = ShadowNetworkInfo.newInstance(
        if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)

    /** [isNetworkAvailable], [isWifiConnected], [isMobileConnected]. */
    private fun state() = listOf(isNetworkAvailable(context), isWifiConnected(context), isMobileConnected(context))

    @Test
    fun answersFromTheActiveNetworkAndFromEveryNetworkByType() {
        // Starts with no networks and a null active info, so every helper must answer false and
        // not throw.
        manager.clearAllNetworks()
        manager.setActiveNetworkInfo(null)
        assertEquals(listOf(false, false, false), state())

        // A disconnected wifi network, then a connected one: the wrong type leaves mobile off.
        manager.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, false))
        manager.addNetwork(ShadowNetwork.newInstance(1), info(ConnectivityManager.TYPE_WIFI, false))
        assertEquals(listOf(false, false, false), state())
        manager.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, true))
        manager.addNetwork(ShadowNetwork.newInstance(2), info(ConnectivityManager.TYPE_WIFI, true))
        // Availability and wifi turn true only once both the active info and a listed wifi network
        // are connected; mobile stays false because no mobile network has been added yet.
        assertEquals(listOf(true, true, false), state())

        // Mobile is found among all networks though wifi stays the active one.
        manager.addNetwork(ShadowNetwork.newInstance(3), info(ConnectivityManager.TYPE_MOBILE, true))
        assertEquals(listOf(true, true, true), state())
    }
}
