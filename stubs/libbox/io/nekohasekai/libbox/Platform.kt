/*
 * Stand-in for the libbox (sing-box) core's platform types: what the app implements for the core
 * and what the core hands it (see README, "Stand-ins").
 */
package io.nekohasekai.libbox

/**
 * Declares the callbacks the app implements for the core, and small value classes that mostly hand
 * back, through getters and iterators, exactly what their constructors or setters were given.
 */
interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun useProcFS(): Boolean
    fun openTun(options: TunOptions): Int
    fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport?
    fun systemCertificates(): StringIterator
    fun sendNotification(notification: Notification)
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class TunOptions internal constructor(
    val mtu: Int,
    private val v4: List<RoutePrefix>, private val v6: List<RoutePrefix>,
    val autoRoute: Boolean,
    val dnsServerAddress: StringBox,
    private val r4: List<RoutePrefix>, private val r6: List<RoutePrefix>,
) {
    val inet4Address get() = RoutePrefixIterator(v4)
    val inet6Address get() = RoutePrefixIterator(v6)
    val inet4RouteRange get() = RoutePrefixIterator(r4)
    val inet6RouteRange get() = RoutePrefixIterator(r6)
}

/** An address with its prefix length, from "address/prefix". */
class RoutePrefix internal constructor(private val cidr: String) {
    fun address() = cidr.substringBefore('/')
    fun prefix() = cidr.substringAfter('/').toInt()
}

class RoutePrefixIterator internal constructor(list: List<RoutePrefix>) {
    private val it = list.iterator()
    fun hasNext() = it.hasNext()
    fun next() = it.next()
}

class StringBox internal constructor(val value: String)

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

/** An interface as the platform reports it; the core reads it back with the getters. */
class NetworkInterface {
    private var name = ""
    private var index = 0
    private var mtu = 0
    private var type = 0
    private var dns: StringIterator? = null
    private var addresses: StringIterator? = null
    private var flags = 0
    private var metered = false

    fun setName(v: String) { name = v }
    fun setIndex(v: Int) { index = v }
    fun setMTU(v: Int) { mtu = v }
    fun setType(v: Int) { type = v }
    fun setDNSServer(v: StringIterator) { dns = v }
    fun setAddresses(v: StringIterator) { addresses = v }
    fun setFlags(v: Int) { flags = v }
    fun setMetered(v: Boolean) { metered = v }

    fun getName() = name
    fun getIndex() = index
    fun getMTU() = mtu
    fun getType() = type
    fun getDNSServer() = dns
    fun getAddresses() = addresses
    fun getFlags() = flags
    fun getMetered() = metered
}

class Notification(val title: String?, val body: String?)

class SystemProxyStatus {
    private var available = false
    private var enabled = false
    fun setAvailable(v: Boolean) { available = v }
    fun setEnabled(v: Boolean) { enabled = v }
}

class ConnectionOwner

interface LocalDNSTransport

class WIFIState
