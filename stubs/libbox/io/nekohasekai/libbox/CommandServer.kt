/*
 * Stand-in for the libbox (sing-box) core's command server and service (see README, "Stand-ins").
 * It loads a config, follows the platform's default interface, opens the tun through the platform
 * and counts the bytes that it reads from it; it forwards no traffic.
 */
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    /** The running service's config, as parsed; null while no service runs. */
    @Volatile var config: JSONObject? = null
        private set
    /** Bytes read from the tun since this server started. */
    internal val uplink = AtomicLong()
    internal val clients = CopyOnWriteArrayList<CommandClient>()
    private var monitor: InterfaceUpdateListener? = null
    @Volatile private var reading = false

    /** Makes this server reachable by CommandClient.connect in this process. */
    fun start() { running = this }

    fun close() {
        if (running === this) running = null
        clients.forEach { it.drop() }
    }

    fun startOrReloadService(content: String, options: OverrideOptions) {
        try {
            closeService()
            val cfg = JSONObject(content)
            if ((cfg.optJSONArray("outbounds")?.length() ?: 0) == 0) throw Exception("missing outbounds")
            objects(cfg.optJSONObject("route")?.optJSONArray("rule_set"))
                .filter { it.optString("type") == "local" && !File(it.optString("path")).exists() }
                .forEach { throw Exception("rule-set ${it.optString("tag")}: ${it.optString("path")} not found") }
            config = cfg
            val tun = objects(cfg.optJSONArray("inbounds")).firstOrNull { it.optString("type") == "tun" } ?: return
            DefaultInterface().also { monitor = it; platform.startDefaultInterfaceMonitor(it) }
            read(platform.openTun(tunOptions(tun)))
        } catch (e: Exception) {
            Libbox.log("start service: ${e.message}")
            throw e
        }
    }

    /** Stops counting; the reader ends when the platform closes the tun. */
    fun closeService() {
        reading = false
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
        config = null
    }

    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

    private fun tunOptions(tun: JSONObject): TunOptions {
        fun prefixes(key: String) = tun.optJSONArray(key).let { a ->
            (0 until (a?.length() ?: 0)).map { RoutePrefix(a!!.getString(it)) }.partition { ':' !in it.address() }
        }
        val (v4, v6) = prefixes("address")
        val (r4, r6) = prefixes("route_address")
        // The tun's DNS server is the address after its first IPv4 address.
        val dns = v4.firstOrNull()?.address()?.split('.')
            ?.let { it.dropLast(1) + (it.last().toInt() + 1) }?.joinToString(".") ?: ""
        return TunOptions(tun.optInt("mtu", 9000), v4, v6, tun.optBoolean("auto_route"), StringBox(dns), r4, r6)
    }

    private fun read(fd: Int) {
        val input = FileInputStream(File("/proc/self/fd/$fd"))
        reading = true
        thread(name = "libbox-tun", isDaemon = true) {
            val buf = ByteArray(65536)
            runCatching {
                input.use { while (reading) { val n = it.read(buf); if (n < 0) break; if (reading) uplink.addAndGet(n.toLong()) } }
            }.onFailure { Libbox.log("tun: $it") }
        }
    }

    /** Tells the platform, by a notification, which interface the core now uses. */
    private inner class DefaultInterface : InterfaceUpdateListener {
        private var current = ""

        override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
            if (interfaceName == current) return
            current = interfaceName
            val all = platform.getInterfaces()
            while (all.hasNext()) {
                val i = all.next()
                if (i.getName() != interfaceName) continue
                platform.sendNotification(Notification("default interface",
                    "${i.getName()} #${i.getIndex()} mtu ${i.getMTU()} type ${i.getType()} flags ${i.getFlags()}" +
                        " metered ${i.getMetered()} addresses ${list(i.getAddresses())} dns ${list(i.getDNSServer())}"))
                return
            }
        }

        private fun list(s: StringIterator?) = buildList { while (s?.hasNext() == true) add(s.next()) }
    }

    companion object {
        @Volatile internal var running: CommandServer? = null
    }
}
