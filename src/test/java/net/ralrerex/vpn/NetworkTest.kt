/*
 * Tests NetMonitor's choice of the underlying network against Robolectric's ConnectivityManager
 * shadow. A recording listener collects every reported interface as a name and index pair in seen,
 * and ("", -1) is what the tests expect when no network is chosen. The tests cover seeding at
 * start from networks that already exist, callbacks that arrive later, the behaviour before API
 * 31, and stop, which must unregister the callback and clear defaultNetwork. setUp calls
 * freshProcess and init before setListener, so each test starts with nothing chosen.
 */
package net.ralrerex.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Build
import io.nekohasekai.libbox.InterfaceUpdateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * One pair is appended for each updateDefaultInterface call. Tests compare the whole list or
     * only its last entry.
     */
    private val seen = mutableListOf<Pair<String, Int>>()

    @Before fun setUp() {
        freshProcess()
        NetMonitor.init(app)
        NetMonitor.setListener(object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                seen += interfaceName to interfaceIndex
            }
        })
    }

    @Test fun picksTheNonVpnInternetNetworkKeepsItAndStopsCleanly() {
        // Destructuring needs at least two entries in the shadow's allNetworks. Only a is given
        // capabilities and link properties here.
        val (a, b) = cm.allNetworks
        // The index of the host's loopback interface, which loLink names. A report of this pair
        // means a was chosen.
        val lo = "lo" to java.net.NetworkInterface.getByName("lo").index
        // setListener alone has already reported once, with no network chosen.
        assertEquals(listOf("" to -1), seen)
        shadowOf(cm).setNetworkCapabilities(a, caps(NetworkCapabilities.TRANSPORT_WIFI))
        shadowOf(cm).setLinkProperties(a, loLink())
        NetMonitor.start()
        // A second start must not register a second callback; single() below fails if it did.
        NetMonitor.start()
        assertEquals(lo, seen.last())
        val cb = shadowOf(cm).networkCallbacks.single()

        // Another matching network neither takes over nor, when lost, drops the choice.
        cb.onCapabilitiesChanged(b, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        cb.onLost(b)
        assertEquals(lo, seen.last())
        assertEquals(a, NetMonitor.defaultNetwork)
        // Losing the chosen network reports ("", -1).
        cb.onLost(a)
        assertEquals("" to -1, seen.last())
        // The shadow holds no capabilities or link properties for b, and the test expects
        // onAvailable alone not to make it the chosen network.
        cb.onAvailable(b)
        assertEquals("" to -1, seen.last())

        NetMonitor.stop()
        // Stop must unregister the callback and forget the chosen network.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertEquals(null, NetMonitor.defaultNetwork)
    }

    @Test fun beforeApi31AnotherNetworkNeitherTakesOverNorIsLostWithTheTrackedOne() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is static state that outlives the test, so it is forced to 30 here and restored
        // in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val (a, b) = cm.allNetworks
            val lo = "lo" to java.net.NetworkInterface.getByName("lo").index
            shadowOf(cm).setNetworkCapabilities(a, caps(NetworkCapabilities.TRANSPORT_WIFI))
            shadowOf(cm).setLinkProperties(a, loLink())
            NetMonitor.start()
            // Before API 31 the callback hears of every matching network.
            val cb = shadowOf(cm).networkCallbacks.single()
            cb.onAvailable(a)
            cb.onAvailable(b)
            // b arriving after a does not displace it.
            assertEquals(a, NetMonitor.defaultNetwork)
            cb.onLost(b)
            assertEquals(lo, seen.last())
            cb.onAvailable(b)
            cb.onLost(a)
            // Once the chosen network is lost, b, which was reported available again just before,
            // takes its place.
            assertEquals(b, NetMonitor.defaultNetwork)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /**
     * Network a is marked as a VPN and b has no capabilities at all. Start must pass over both, so
     * nothing is chosen and the last report stays ("", -1).
     */
    @Test fun aVpnOrOfflineNetworkIsNotSeeded() {
        val (a, b) = cm.allNetworks
        shadowOf(cm).setNetworkCapabilities(a, caps(NetworkCapabilities.TRANSPORT_VPN, vpn = true))
        shadowOf(cm).setNetworkCapabilities(b, ShadowNetworkCapabilities.newInstance())
        NetMonitor.start()
        assertEquals(null, NetMonitor.defaultNetwork)
        assertEquals("" to -1, seen.last())
    }

    companion object {
        /**
         * Builds capabilities with one transport and INTERNET. With vpn = true, NOT_VPN is
         * removed, which marks the network as a VPN.
         */
        fun caps(transport: Int, vpn: Boolean = false): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (vpn) shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }

        /**
         * The DNS address carries the %1 scope. TunnelTest expects the interface text to list it
         * as fe80:0:0:0:0:0:0:1 with no % in it.
         */
        fun loLink() = LinkProperties().apply {
            interfaceName = "lo"
            addDnsServer(InetAddress.getByName("fe80::1%1"))
        }
    }
}
