/*
 * Tracks one underlying network that has internet access and is not a VPN, and reports its
 * interface name and index to a libbox InterfaceUpdateListener. init must run before start,
 * because start and notifyUpdate use the ConnectivityManager it stores. start registers a callback
 * that keeps defaultNetwork current, and then scans all networks if no network has been chosen
 * yet. Each change calls notifyUpdate, which does nothing until a listener is set. setListener
 * pushes the current state at once, and stop unregisters the callback and clears all tracked
 * state.
 */
package net.ralrerex.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/** 追踪“真实底层网络”（非 VPN），供接口监控用 */
object NetMonitor {
    private lateinit var cm: ConnectivityManager
    /**
     * Volatile so that a value written on a callback thread is seen by readers on other threads.
     */
    @Volatile internal var defaultNetwork: Network? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var listener: InterfaceUpdateListener? = null
    // Matching networks reported before API 31 and not lost yet.
    private val available = LinkedHashSet<Network>()

    fun init(ctx: Context) { cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    fun start() {
        // A second start while a callback is registered is a no-op, so the callback is never
        // registered twice.
        if (callback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Before API 31 every matching network is reported: one already tracked is kept, and
                // the others wait in available until it is lost.
                if (Build.VERSION.SDK_INT < 31) { available += network; if (defaultNetwork != null) return }
                defaultNetwork = network; notifyUpdate()
            }
            override fun onLost(network: Network) {
                available -= network
                // Losing a network other than the tracked one keeps the current choice; losing the
                // tracked one moves to another reported network that is still up.
                if (defaultNetwork == network) { defaultNetwork = available.firstOrNull(); notifyUpdate() }
            }
            override fun onCapabilitiesChanged(network: Network, c: NetworkCapabilities) {
                // A capability change adopts the network only when nothing is tracked yet or it is
                // already the tracked one, and it pushes the interface again so the listener sees
                // a fresh lookup.
                if (defaultNetwork == null || defaultNetwork == network) { defaultNetwork = network; notifyUpdate() }
            }
        }
        callback = cb
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // From API 31 only the best-matching network is reported, and callbacks arrive on the main
        // thread. Earlier versions report every match, and onAvailable filters those.
        if (Build.VERSION.SDK_INT >= 31) cm.registerBestMatchingNetworkCallback(req, cb, Handler(Looper.getMainLooper()))
        else cm.registerNetworkCallback(req, cb)
        // If no callback has chosen a network yet, the first network already up with both
        // capabilities is taken. notifyUpdate runs even when none is found, which sends an empty
        // interface.
        if (defaultNetwork == null) {
            defaultNetwork = cm.allNetworks.firstOrNull { n ->
                cm.getNetworkCapabilities(n)?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                } == true
            }
            notifyUpdate()
        }
    }

    fun stop() {
        // An unregister failure is swallowed so that stop still resets the tracked state.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        defaultNetwork = null
        available.clear()
    }

    fun setListener(l: InterfaceUpdateListener?) { listener = l; notifyUpdate() }

    internal fun notifyUpdate() {
        val l = listener ?: return
        val n = defaultNetwork
        // When there is no network, or no interface name, the listener receives an empty name with
        // index -1.
        if (n == null) { l.updateDefaultInterface("", -1, false, false); return }
        val name = cm.getLinkProperties(n)?.interfaceName
        if (name == null) { l.updateDefaultInterface("", -1, false, false); return }
        // If the index lookup fails or the name is unknown, the index falls back to -1 while the
        // name is still sent.
        val idx = runCatching { NetworkInterface.getByName(name)?.index ?: -1 }.getOrDefault(-1)
        l.updateDefaultInterface(name, idx, false, false)
    }
}
