/*
 * Stand-in for the libbox (sing-box) core's command client (see README, "Stand-ins"): it connects
 * to the CommandServer of this process and streams its status.
 */
package io.nekohasekai.libbox

import kotlin.concurrent.thread

class CommandClient(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    @Volatile private var status: Thread? = null
    private var server: CommandServer? = null

    /** Throws while no server is started. */
    fun connect() {
        val server = CommandServer.running ?: throw Exception("command server is not running")
        var last = server.uplink.get()
        server.clients += this
        this.server = server
        handler.connected()
        if (1 !in options.commands) return
        // Every statusInterval: the bytes per second read from the tun since the last message. This
        // core writes nothing to the tun and opens no connections.
        status = thread(name = "libbox-status", isDaemon = true) {
            val ms = options.statusInterval / 1_000_000
            try {
                while (true) {
                    Thread.sleep(ms)
                    val now = server.uplink.get()
                    handler.writeStatus(StatusMessage((now - last) * 1000 / ms, 0, 0))
                    last = now
                }
            } catch (_: InterruptedException) {}
        }
    }

    fun disconnect() {
        status?.interrupt()
        status = null
        server?.clients?.remove(this)
        server = null
    }

    internal fun drop() {
        disconnect()
        handler.disconnected("command server closed")
    }
}

class CommandClientOptions {
    var statusInterval = 0L
    internal val commands = mutableListOf<Int>()
    fun addCommand(command: Int) { commands += command }
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun clearLogs()
    fun writeLogs(message: LogIterator?)
    fun writeStatus(message: StatusMessage)
    fun writeGroups(message: OutboundGroupIterator?)
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?)
    fun updateClashMode(newMode: String?)
    fun writeConnectionEvents(message: ConnectionEvents?)
    fun setDefaultLogLevel(level: Int)
}

class StatusMessage(val uplink: Long, val downlink: Long, val connectionsOut: Int)

interface LogIterator

interface OutboundGroupIterator

interface ConnectionEvents
