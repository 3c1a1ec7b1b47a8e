/*
 * Stand-in for the TUN device, which the host gives (see README, "Stand-ins"): a Robolectric shadow
 * of VpnService.Builder that records what it is given and whose establish() returns a descriptor on
 * a FIFO, which a test writes packets into. Compiled with the tests only.
 */
package net.ralrerex.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.nio.file.Files

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation fun setMtu(mtu: Int): VpnService.Builder { Companion.mtu = mtu; return real }
    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder { addresses += "$address/$prefix"; return real }
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder { routes += "$address/$prefix"; return real }
    @Implementation fun addDnsServer(address: String): VpnService.Builder { dns += address; return real }

    @Implementation fun establish(): ParcelFileDescriptor {
        val f = File(Files.createTempDirectory("tun").toFile(), "tun")
        ProcessBuilder("mkfifo", f.path).start().waitFor()
        fifo = f
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        var mtu = 0
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dns = mutableListOf<String>()
        var fifo: File? = null

        /** @Resetter is not called for a @Config shadow: tests clear it themselves. */
        fun clear() { mtu = 0; addresses.clear(); routes.clear(); dns.clear(); fifo = null }
    }
}
