/*
 * Subscribes to the sing-box core's status stream and forwards uplink, downlink and outbound
 * connection counts to the onStatus callback. start builds a client that asks for status once per
 * second and connects it on a background thread with bounded retries. stop marks the client
 * stopped and disconnects it. writeStatus is the only handler method that does any work; it runs
 * on libbox's thread and catches errors thrown by the callback.
 */
package net.ralrerex.vpn

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

/**
 * Command 客户端：订阅 sing-box 内核的 status 流。
 * StatusMessage.uplink/downlink 为瞬时速率（B/s），同时拿 connectionsOut。
 *
 * 注意：libbox 回调发生在其 Go 线程，不要在回调里做重活。
 */
class StatusClient(private val onStatus: (up: Long, down: Long, conns: Int) -> Unit) : CommandClientHandler {

    private var client: CommandClient? = null
    /**
     * Volatile because stop sets it on the caller's thread while the retry thread reads it.
     */
    @Volatile private var stopped = false

    fun start() {
        try {
            val opts = CommandClientOptions()
            // The interval is in nanoseconds, so 1000 × 1000 × 1000 ns is one second.
            opts.statusInterval = 1000L * 1000 * 1000   // 1s（纳秒）
            opts.addCommand(1)   // status
            // 连接失败属瞬态（内核可能尚未就绪），改为带上限的后台重试：
            // 最多 12 次、每次间隔 500ms，期间 stopped（用户断开）即停。
            val c = CommandClient(this, opts)
            client = c
            Thread {
                // Twelve attempts, each followed on failure by a 500 ms sleep, add up to about 6
                // seconds; after that the client simply stays unconnected.
                repeat(12) {
                    // The flag is checked before each attempt, so stop ends retrying at the next
                    // round but does not cut short a connect already in progress.
                    if (stopped) return@Thread
                    val ok = runCatching { c.connect() }.isSuccess
                    if (ok) return@Thread
                    try { Thread.sleep(500) } catch (_: InterruptedException) { return@Thread }
                }
            }.start()
        } catch (_: Throwable) {}
    }

    fun stop() {
        stopped = true
        // stopped is set first and disconnect errors are ignored, so client is always cleared.
        try { client?.disconnect() } catch (_: Throwable) {}
        client = null
    }

    override fun writeStatus(message: StatusMessage) {
        // 整包兜底：onStatus 内部抛出的异常不上抛到 libbox 的 Go 线程。
        try { onStatus(message.uplink, message.downlink, message.connectionsOut.toInt()) } catch (_: Throwable) {}
    }

    // —— 本客户端只订阅 status，以下均不触发 ——
    override fun clearLogs() {}
    override fun writeLogs(message: LogIterator?) {}
    override fun writeGroups(message: OutboundGroupIterator?) {}
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    override fun updateClashMode(newMode: String?) {}
    override fun writeConnectionEvents(message: ConnectionEvents?) {}
    override fun connected() {}
    override fun disconnected(message: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
}
