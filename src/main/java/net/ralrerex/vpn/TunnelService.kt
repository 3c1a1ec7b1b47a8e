/*
 * Runs a VPN tunnel by embedding libbox. A start intent puts the service in the foreground, then a
 * background thread sets up libbox once, rewrites the stored config text for this platform and
 * hands it to a CommandServer. libbox calls back through the PlatformInterface methods to open the
 * TUN descriptor, list network interfaces, watch the default interface and post notifications.
 * Connection state lives in Tunnel (starting, connected, lastError), and both the start thread and
 * the stop paths change it under synchronized(this). A stop that arrives while connecting
 * therefore makes the start thread tear down what it built.
 */
package net.ralrerex.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Date

import kotlin.concurrent.thread

/**
 * 隧道服务：内嵌 libbox(sing-box) 的 VpnService，实现其平台接口与命令服务回调。
 */
class TunnelService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Assigned right after server.start() succeeds, so any later throw in startTunnel lets cleanup
     * close it. cleanup closes the service and then the server, and nulls the field.
     */
    private var commandServer: CommandServer? = null
    /**
     * Keeps the descriptor built in openTun so cleanup can close it. libbox only receives its raw
     * int.
     */
    private var tunFd: ParcelFileDescriptor? = null
    // 状态轮询客户端（连接成功后启动，清理时停止）
    private var statusClient: StatusClient? = null
    // 小组件刷新线程，避免占用主线程
    private var widgetThread: HandlerThread? = null
    /**
     * Stays null until onCreate has run. pushWidget falls back to a direct call when it is null.
     */
    private var widgetHandler: Handler? = null

    override fun onCreate() {
        super.onCreate()
        // The thread starts before any start command, so its looper is ready for pushWidget posts
        // once the tunnel connects.
        HandlerThread("jnqj-widget").also { it.start(); widgetThread = it }.let { widgetHandler = Handler(it.looper) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent skips the foreground step and never starts a connection.
        if (intent?.action == Tunnel.ACTION_STOP) { stopTunnel(); return START_NOT_STICKY }
        resetLog()
        logStep("⓪ onStartCommand: 即将 startForeground")
        // startForeground runs before the start thread exists. If it throws, starting is cleared,
        // so the UI does not stay stuck in a connecting state.
        try {
            startForeground(NOTIF_ID,
                buildNotification(Lang.tr(this, "正在连接…", "Connecting…")))
            logStep("⓪b startForeground 成功")
        } catch (t: Throwable) {
            logStep("✕ startForeground 失败 ${t.javaClass.name}: ${t.message}\n${Log.getStackTraceString(t)}")
            Tunnel.lastError = "前台服务启动失败：${t.message}"
            Tunnel.starting = false
            Tunnel.notifyChanged()
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start intents while connecting or connected only refresh the foreground
        // notification; they never launch a second start thread.
        if (!Tunnel.connected && !Tunnel.starting) {
            Tunnel.starting = true; Tunnel.lastError = null; Tunnel.notifyChanged()
            // 独立线程启动，原生调用可能长时间阻塞
            thread(name = "jnqj-start") { startTunnel() }
        }
        return START_NOT_STICKY
    }

    /** 每次连接开始先清空诊断日志 */
    private fun resetLog() {
        // A write failure is swallowed, so a log that cannot be written never blocks connecting.
        runCatching {
            File(filesDir, "tunnel.log").writeText(
                "=== 连接诊断 ${Date()} ===\nAPPVER=1.1.141\n")
        }
    }

    /**
     * The Result is discarded, so a failed append is silently skipped.
     */
    private fun logStep(m: String) = runCatching { File(filesDir, "tunnel.log").appendText(m + "\n") }

    /**
     * 把 APK 内捆绑的规则集解压到可写目录，返回其绝对路径。
     * 仅在文件缺失或大小不同时写入。
     */
    private fun extractRules(): String {
        val dir = File(filesDir, "rules").apply { mkdirs() }
        // Each file is handled in its own runCatching. A missing asset or write error skips only
        // that file, and the directory path is still returned.
        listOf("geosite-cn.srs", "geoip-cn.srs").forEach { name ->
            val out = File(dir, name)
            runCatching {
                val bytes = assets.open("rules/$name").use { it.readBytes() }
                // Length is the only comparison: an existing file with the same byte count as the
                // asset is left untouched.
                if (!out.exists() || out.length() != bytes.size.toLong()) out.writeBytes(bytes)
            }
        }
        return dir.absolutePath
    }

    private fun ensureSetup() {
        // didSetup lives in the companion object, so libbox setup runs once per process, even
        // across service instances.
        if (didSetup) return
        val opts = SetupOptions().apply {
            basePath = filesDir.absolutePath
            workingPath = filesDir.absolutePath
            tempPath = cacheDir.absolutePath
            commandServerListenPort = 0
            commandServerSecret = ""
            logMaxLines = 200
            debug = false
        }
        Libbox.setup(opts)
        // stderr 重定向到 filesDir 下可读文件
        runCatching {
            // A failed redirect is ignored; setup still counts as done.
            Libbox.redirectStderr(File(filesDir, "sblog.txt").absolutePath)
        }
        Libbox.setLocale("zh-CN")
        // Set only after Libbox.setup returns, so a setup that throws is retried on the next
        // start.
        didSetup = true
    }

    private fun startTunnel() {
        try {
            logStep("① startTunnel 开始")
            ensureSetup()
            logStep("② Libbox.setup 完成")
            val cfg = Api.configFile(this)
            // A missing or empty config throws into the catch below, and its message becomes
            // Tunnel.lastError.
            if (!cfg.exists() || cfg.length() == 0L) throw Exception("未登录（账号已退出），请登录后再连接")
            // sing-box 自身日志落文件
            val boxlog = File(filesDir, "boxlog.txt").apply { delete() }
            // 平台适配：stack 改 gvisor、关 strict_route、去 IPv6 地址、仅 IPv4、
            // 默认出站改 vless、去掉 direct detour、日志降为 warn 并写入 boxlog
            val patched = cfg.readText()
                .replace("\"stack\": \"system\"", "\"stack\": \"gvisor\"")
                .replace("\"strict_route\": true", "\"strict_route\": false")
                .replace(", \"fdfe:dcba:9876::1/126\"", "")
                .replace("\"strategy\": \"prefer_ipv4\"", "\"strategy\": \"ipv4_only\"")
                .replace("\"default\": \"auto\"", "\"default\": \"vless\"")
                .replace(", \"detour\": \"direct\"", "")
                .replace("\"level\": \"info\"", "\"level\": \"warn\", \"output\": \"${boxlog.absolutePath}\"")
            // 服务器 IP 直连：配置中尚无该条时才插到 hijack-dns 规则之后
            val directRoute = "{ \"ip_cidr\": [ \"${Consts.SERVER}/32\" ], \"outbound\": \"direct\" },"
            // The replacements above match literal text, spacing included. If the server's /32
            // already appears, the text is kept. Otherwise the direct rule goes right after the
            // hijack-dns rule. If that rule text is not present exactly as written, replace
            // changes nothing and no direct rule is added.
            val withDirect = if (patched.contains("\"${Consts.SERVER}/32\""))
                patched
            else
                patched.replace(
                    "{ \"protocol\": \"dns\", \"action\": \"hijack-dns\" },",
                    "{ \"protocol\": \"dns\", \"action\": \"hijack-dns\" }, $directRoute",
                )

            // cn 规则集改用 APK 内捆绑的本地文件：先替换 __RULES__ 占位，
            // 再把远程 geosite-cn / geoip-cn 规则集条目改写为 local
            val rulesDir = extractRules()
            // Every __RULES__ occurrence becomes the absolute rules directory that extractRules
            // returned.
            val localRulesSubbed = withDirect.replace("__RULES__", rulesDir)
            // Matches only remote entries whose keys are in this exact order with download_detour
            // direct. Group 1 is the tag, so tag geoip-cn becomes path "<rulesDir>/geoip-cn.srs",
            // the same file name extractRules writes.
            val cfgText = Regex("\\{\\s*\"type\":\\s*\"remote\",\\s*\"tag\":\\s*\"(geosite-cn|geoip-cn)\",\\s*\"format\":\\s*\"binary\",\\s*\"url\":[^,]+,\\s*\"download_detour\":\\s*\"direct\"\\s*\\}")
                .replace(localRulesSubbed) {
                    "{ \"type\": \"local\", \"tag\": \"${it.groupValues[1]}\", \"format\": \"binary\", " +
                        "\"path\": \"$rulesDir/${it.groupValues[1]}.srs\" }"
                }
            logStep("③b 规则集本地化 @ $rulesDir")
            logStep("③ 读取配置 ${cfgText.length} 字节 (gvisor, v4only, boxlog)")
            // The check runs after all rewriting and only looks for the "outbounds" key.
            if (!cfgText.contains("\"outbounds\"")) throw Exception("配置为空或无效，请重新登录")

            // NetMonitor is initialised before the CommandServer is built, and started before
            // startOrReloadService, so interface monitoring exists before the service starts.
            NetMonitor.init(this)
            logStep("④ NetMonitor.init")
            val server = CommandServer(this, this)
            logStep("⑤ CommandServer 构造")
            server.start()
            logStep("⑥ CommandServer.start")
            commandServer = server

            NetMonitor.start()
            logStep("⑦ NetMonitor.start")
            server.startOrReloadService(cfgText, OverrideOptions())
            logStep("⑧ startOrReloadService 返回")
            // Connected is set only after startOrReloadService returns. Any throw before this
            // point goes to the catch block, which tears down whatever was already created. A stop
            // while connecting has cleared starting: what this thread started is then torn down.
            synchronized(this) {
                if (!Tunnel.starting) { cleanup(); return }
                // All three fields flip together under the lock that stopTunnel also takes, so
                // observers never see starting and connected both true.
                Tunnel.starting = false; Tunnel.connected = true; Tunnel.notifyChanged()
            }
            // These steps run only on the connected path, after the lock is released.
            updateNotification(Lang.tr(this, "已连接 · 安全隧道已建立", "Connected · secure tunnel active"))
            logStep("⑨ 已连接")
            Stats.onConnect()
            startStatusClient()
            pushWidget()
        } catch (e: Throwable) {
            // 任何异常（含 Error）都记下栈
            logStep("✕ 异常 ${e.javaClass.name}: ${e.message}\n${Log.getStackTraceString(e)}")
            Log.e(TAG, "start failed", e)
            // Falls back to toString when the throwable carries no message, so lastError is never
            // null after a failure.
            Tunnel.lastError = e.message ?: e.toString()
            Tunnel.starting = false; Tunnel.connected = false; Tunnel.notifyChanged()
            // cleanup copes with partly built state: each close is null-safe and wrapped in
            // runCatching.
            cleanup()
            Stats.onDisconnect(this)
            runCatching { SpeedWidget.pushAll(applicationContext) }
            stopSelf()
        }
    }

    /**
     * Reached from a stop intent, onRevoke and libbox's serviceStop.
     */
    private fun stopTunnel() {
        synchronized(this) {
            // Clearing starting under the lock is what tells an in-flight start thread to tear
            // down its own work.
            cleanup()
            Tunnel.connected = false; Tunnel.starting = false; Tunnel.notifyChanged()
        }
        Stats.onDisconnect(this)
        runCatching { SpeedWidget.pushAll(applicationContext) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** 连接后启动状态轮询：每次回调计入流量并刷新小组件 */
    private fun startStatusClient() {
        // Idempotent while a client is running; cleanup nulls the field so the next connection
        // creates a fresh one.
        if (statusClient != null) return
        val app = applicationContext
        // The third callback value is ignored. Each tick passes the up and down counters to
        // Stats.onTick, then queues a widget refresh.
        statusClient = StatusClient { up, down, _ ->
            Stats.onTick(app, up, down)
            pushWidget()
        }.also { it.start() }
    }

    /** 在小组件线程上刷新小组件；线程未就绪时直接刷新 */
    internal fun pushWidget() {
        val app = applicationContext
        // The fallback runs only when the handler is null. A post refused by a quitting looper
        // returns false, which is not null, so nothing runs then.
        widgetHandler?.post { runCatching { SpeedWidget.pushAll(app) } } ?: runCatching { SpeedWidget.pushAll(app) }
    }

    /**
     * Each step sits in its own runCatching, so one failing close does not skip the rest. Fields
     * are nulled, so a second call does nothing.
     */
    private fun cleanup() {
        // 先停状态轮询，再关 CommandServer
        runCatching { statusClient?.stop() }
        statusClient = null
        runCatching { commandServer?.closeService() }
        runCatching { NetMonitor.stop() }
        runCatching { commandServer?.close() }
        commandServer = null
        runCatching { tunFd?.close() }
        tunFd = null
    }

    /** 释放状态轮询、CommandServer、网络监听、TUN 与小组件线程 */
    override fun onDestroy() {
        cleanup()
        // quitSafely lets already-queued widget refreshes finish before the looper stops.
        runCatching { widgetThread?.quitSafely() }
        super.onDestroy()
    }

    /**
     * Called when the system withdraws the VPN permission; it takes the same teardown path as a
     * user stop.
     */
    override fun onRevoke() { stopTunnel() }

    /* ===== CommandServerHandler ===== */
    override fun serviceStop() { stopTunnel() }
    /**
     * Reload requests are accepted and ignored.
     */
    override fun serviceReload() { }
    /**
     * Reports the system proxy as both unavailable and disabled.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        setAvailable(false); setEnabled(false)
    }
    override fun setSystemProxyEnabled(isEnabled: Boolean) { }
    override fun writeDebugMessage(message: String?) { message?.let { Log.d(TAG, it) } }

    /* ===== PlatformInterface ===== */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }
    /**
     * Returns true only below Android 10 (Q).
     */
    override fun useProcFS() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null intent when user consent is still required, so the tunnel
        // cannot be built yet.
        if (prepare(this) != null) throw Exception("缺少 VPN 授权")
        val builder = Builder()
            .setSession(TAG)
            .setMtu(options.mtu)
        // On API 29 and above, the VPN network is declared unmetered.
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)

        val ipv4 = options.inet4Address
        // Every IPv4 and IPv6 address that libbox supplies is added with its prefix length.
        while (ipv4.hasNext()) { val a = ipv4.next(); builder.addAddress(a.address(), a.prefix()) }
        val ipv6 = options.inet6Address
        while (ipv6.hasNext()) { val a = ipv6.next(); builder.addAddress(a.address(), a.prefix()) }

        if (options.autoRoute) {
            // A DNS server that cannot be read or added is skipped rather than failing the tunnel.
            try { builder.addDnsServer(options.dnsServerAddress.value) } catch (_: Throwable) {}
            // Tracks whether any IPv4 or IPv6 range was supplied; with none, default routes for
            // both families are added.
            var hasRoute = false
            val r4 = options.inet4RouteRange
            while (r4.hasNext()) { r4.next().let { builder.addRoute(it.address(), it.prefix()) }; hasRoute = true }
            val r6 = options.inet6RouteRange
            while (r6.hasNext()) { r6.next().let { builder.addRoute(it.address(), it.prefix()) }; hasRoute = true }
            // 未给出路由时接管全部流量
            if (!hasRoute) { builder.addRoute("0.0.0.0", 0); builder.addRoute("::", 0) }
        }

        // establish returns null when permission is missing or revoked; that becomes an exception
        // for libbox.
        val fd = builder.establish() ?: throw Exception("建立 VPN 失败（未授权或被撤销）")
        tunFd = fd
        // Only the raw int goes to libbox; the ParcelFileDescriptor stays owned here and is closed
        // in cleanup.
        return fd.fd
    }

    /**
     * Owner lookup always throws, so connections cannot be matched to apps.
     */
    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner = throw Exception("not supported")

    /**
     * Forwards the listener to NetMonitor; closing clears it whichever listener is passed.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { NetMonitor.setListener(listener) }
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { NetMonitor.setListener(null) }

    /**
     * With this true, libbox calls autoDetectInterfaceControl, which protects each socket from
     * being routed back into the tunnel.
     */
    override fun usePlatformAutoDetectInterfaceControl() = true

    /**
     * Joins ConnectivityManager networks with java.net interfaces by name. A network missing link
     * properties, capabilities, an interface name or a matching interface is skipped.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If interfaces cannot be enumerated, the list is empty and every network is skipped.
        val netInterfaces = try { NetworkInterface.getNetworkInterfaces().toList() } catch (_: Throwable) { emptyList() }

        val list = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        for (network in cm.allNetworks) {
            val lp = cm.getLinkProperties(network) ?: continue
            val caps = cm.getNetworkCapabilities(network) ?: continue
            val name = lp.interfaceName ?: continue
            val nif = netInterfaces.find { it.name == name } ?: continue

            val o = io.nekohasekai.libbox.NetworkInterface()
            o.setName(name)
            o.setIndex(nif.index)
            // An MTU read failure leaves it unset rather than dropping the interface.
            try { o.setMTU(nif.mtu) } catch (_: Throwable) {}

            // libbox 接口类型：0=WiFi 1=蜂窝 2=以太网 3=其他
            val iftype = when {
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
                // reports 0.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            o.setType(iftype)

            // Unconvertible addresses are dropped through noZone returning null.
            val dns = lp.dnsServers.mapNotNull { noZone(it) }
            o.setDNSServer(StrIter(dns))

            val addrs = nif.interfaceAddresses.mapNotNull { ia ->
                noZone(ia.address)?.let { "$it/${ia.networkPrefixLength}" }
            }
            o.setAddresses(StrIter(addrs))

            var flags = 0
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // UP and RUNNING are set only with the INTERNET capability; otherwise flags start
                // at 0 and only the bits below can be added.
                flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
            if (nif.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (nif.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (nif.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
            o.setFlags(flags)
            // Any network lacking NOT_METERED is reported as metered.
            o.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            list.add(o)
        }
        return IfIter(list)
    }

    /**
     * The remaining platform hooks return fixed answers: no network extension, no Wi-Fi state, no
     * local DNS transport and no system certificates.
     */
    override fun underNetworkExtension() = false
    override fun includeAllNetworks() = false
    override fun clearDNSCache() { }
    override fun readWIFIState(): WIFIState? = null
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun systemCertificates(): StringIterator = StrIter(emptyList())

    override fun sendNotification(notification: Notification) {
        try {
            // Prefers the body, then the title, then the tag, and shows it in the foreground
            // notification; failures are swallowed.
            val text = notification.body ?: notification.title ?: TAG
            updateNotification(text)
        } catch (_: Throwable) {}
    }

    private fun buildNotification(text: String): android.app.Notification {
        // Creating an existing channel again with the same values does nothing, so this can run on
        // every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // IMPORTANCE_LOW：不响铃、不震动
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, TAG, NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Tapping the notification opens MainActivity; the intent is immutable with request code
        // 0.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(TAG)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIF_ID replaces the foreground notification instead of adding a new one.
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    /** 地址转文本并去掉 IPv6 作用域后缀（%xxx） */
    private fun noZone(a: InetAddress?): String? {
        // Rebuilds the address from its raw bytes and strips any "%" suffix, so "fe80::1%wlan0"
        // becomes "fe80::1". Null input or a failed conversion returns null.
        val raw = a?.address ?: return null
        val ip = runCatching { InetAddress.getByAddress(raw).hostAddress }.getOrNull() ?: return null
        return ip.substringBefore('%')
    }

    private class StrIter(list: List<String>) : StringIterator {
        /**
         * The size is captured at construction, so len stays the full count even after next has
         * been called.
         */
        private val it = list.iterator(); private val size = list.size
        override fun len() = size
        override fun hasNext() = it.hasNext()
        override fun next() = it.next()
    }

    companion object {
        private const val TAG = "Jenico-VPN"
        private const val NOTIF_ID = 1
        private const val CHANNEL = "jnqj-vpn"
        /**
         * Volatile so a setup done on one start thread is seen by later ones.
         */
        @Volatile private var didSetup = false
    }

}

/**
 * Wraps a list for libbox's interface iterator; unlike StrIter it exposes no length.
 */
private class IfIter(list: List<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
    private val it = list.iterator()
    override fun hasNext() = it.hasNext()
    override fun next() = it.next()
}
