/*
 * Runs MainActivity and TunnelService together under Robolectric, with ShadowVpnBuilder recording
 * what the TUN builder is given and a local AccountServer. setUp logs alice in through Api, so a
 * config file exists before any click. A connect follows the real path: the click, the intent that
 * was sent, a ServiceController running startCommand, and then the jnqj-start thread, which
 * started() joins. The tests then read the patched config held by CommandServer.running, the
 * builder's values, the notifications, the status text, the teardown, Stats, and how the service
 * follows the network. Process-wide state is reset with freshProcess, also between the cases
 * inside one test.
 */
package net.ralrerex.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.system.OsConstants
import android.view.View
import io.nekohasekai.libbox.CommandServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TunnelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own server on a free port.
     */
    private val server = AccountServer(0, mapOf("alice" to "s3cret"))
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * Kept so that later clicks reach the same service instance, and so that tearDown destroys it.
     */
    private var service: ServiceController<TunnelService>? = null

    @Before fun setUp() {
        freshProcess()
        Consts.api = server.url
        // Null means the server accepted the login and the config file was written.
        assertNull(Api.login(app, "alice", "s3cret"))
    }

    @After fun tearDown() {
        service?.destroy()
        server.stop()
    }

    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Clicks connectBtn and runs the service with the intent that the click sent. */
    private fun clickConnect(a: Activity): TunnelService {
        a.findViewById<View>(R.id.connectBtn)!!.performClick()
        // The intent that the click sent through startForegroundService or startService, taken off
        // the shadow's queue.
        val sent = shadowOf(app).nextStartedService
        // The first click builds and creates the service. Later clicks reuse the controller with
        // the new intent, so a stop reaches the running instance.
        service = service?.withIntent(sent) ?: Robolectric.buildService(TunnelService::class.java, sent).create()
        // Flags 0 and startId 1 are passed to onStartCommand.
        return service!!.startCommand(0, 1).get()
    }

    private fun connect(): Pair<Activity, TunnelService> {
        // A null prepare result counts as consent already held, so the click goes straight to
        // ACTION_START.
        ShadowVpnService.setPrepareResult(null)
        val a = activity()
        val s = clickConnect(a)
        started()
        assertTrue(Tunnel.connected)
        return a to s
    }

    /** Waits for TunnelService's start thread to finish. */
    private fun started() {
        // The start thread is found by its name and joined, waiting up to 10 s.
        Thread.getAllStackTraces().keys.filter { it.name == "jnqj-start" }.forEach { it.join(10_000) }
        // Idles the main looper once so that posted status and notification updates run.
        waitFor { true }
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Down means all of these hold: neither connected nor starting, no command server running, no
     * network callback left registered, and stopSelf called.
     */
    private fun assertDown(s: TunnelService) {
        assertFalse(Tunnel.connected || Tunnel.starting)
        assertNull(CommandServer.running)
        assertTrue(shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)!!).networkCallbacks.isEmpty())
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    /**
     * No prepare result is set here, so the click opens the consent activity for a result instead
     * of starting the service.
     */
    @Test fun consentIsAskedFirstAndRefusalStartsNothing() {
        val a = activity()
        a.findViewById<View>(R.id.connectBtn)!!.performClick()
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertEquals(Tunnel.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test fun connectPatchesTheConfigOpensTheTunAndShowsConnected() {
        ShadowVpnService.setPrepareResult(null)
        val a = activity()
        val s = clickConnect(a)
        // The foreground notification shows the connecting text before the start thread finishes.
        assertEquals("正在连接…", shadowOf(s).lastForegroundNotification.text())
        started()
        assertTrue(Tunnel.connected)

        // Compared with the config the server sends, the patches change stack system to gvisor,
        // strict_route true to false, two tun addresses to one, and strategy prefer_ipv4 to
        // ipv4_only. They also drop the DNS detour, change the selector default from auto to
        // vless, and change log level info to warn, now written to boxlog.txt.
        val cfg = CommandServer.running!!.config!!
        val tun = cfg.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("gvisor", tun.getString("stack"))
        assertFalse(tun.getBoolean("strict_route"))
        assertEquals(1, tun.getJSONArray("address").length())
        assertEquals("ipv4_only", cfg.getJSONObject("dns").getString("strategy"))
        assertFalse(cfg.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).has("detour"))
        assertEquals("vless", cfg.getJSONArray("outbounds").getJSONObject(0).getString("default"))
        assertEquals("warn", cfg.getJSONObject("log").getString("level"))
        assertEquals(File(app.filesDir, "boxlog.txt").path, cfg.getJSONObject("log").getString("output"))
        val rules = cfg.getJSONObject("route").getJSONArray("rules")
        // The server's two rules become three, with a /32 direct rule for Consts.SERVER inserted
        // at index 1.
        assertEquals(3, rules.length())
        assertEquals("${Consts.SERVER}/32", rules.getJSONObject(1).getJSONArray("ip_cidr").getString(0))
        val sets = cfg.getJSONObject("route").getJSONArray("rule_set")
        // Both rule sets, remote file URLs in the server config, become local files under
        // filesDir/rules. Each file must exist and be non-empty.
        for (i in 0..1) with(sets.getJSONObject(i)) {
            assertEquals("local", getString("type"))
            assertEquals(File(app.filesDir, "rules/${getString("tag")}.srs").path, getString("path"))
            assertTrue(File(getString("path")).length() > 0)
        }

        // With no route_address in the config, the builder gets both default routes. The MTU and
        // the first address come from the tun inbound.
        assertEquals(9000, ShadowVpnBuilder.mtu)
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnBuilder.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes)
        assertEquals(listOf("172.19.0.2"), ShadowVpnBuilder.dns)
        // Id 1 is the notification the service posts and updates.
        assertEquals("已连接 · 安全隧道已建立", shadowOf(nm).getNotification(1).text())
        assertEquals("已连接", a.text(R.id.statusTv))
        assertEquals("断开", a.text(R.id.connectBtn))
        val log = File(app.filesDir, "tunnel.log").readText()
        // The log must contain each of the ten step markers that the start writes.
        for (step in "⓪①②③④⑤⑥⑦⑧⑨") assertTrue("step $step", log.contains(step))
    }

    @Test fun configRoutesAreUsedAndTheServerRuleIsInsertedOnce() {
        val f = Api.configFile(app)
        // Adds a route_address to the tun inbound and puts the server's /32 rule first in the
        // rules, as if the account config already had it.
        f.writeText(f.readText()
            .replace("\"stack\": \"system\"", "\"stack\": \"system\", \"route_address\": [ \"10.0.0.0/8\" ]")
            .replace("\"rules\": [", "\"rules\": [ { \"ip_cidr\": [ \"${Consts.SERVER}/32\" ], \"outbound\": \"direct\" },"))
        connect()
        // A configured route_address replaces the default routes entirely.
        assertEquals(listOf("10.0.0.0/8"), ShadowVpnBuilder.routes)
        val rules = CommandServer.running!!.config!!.getJSONObject("route").getJSONArray("rules")
        // The server rule that already exists is kept, and no second one is inserted.
        assertEquals(1, (0 until rules.length()).count { rules.getJSONObject(it).has("ip_cidr") })
    }

    @Test fun failedConnectsReportTheReasonAndLeaveNothingRunning() {
        // Each pair is something that breaks the start and the reason it must produce: no config
        // file, a config with no tun inbound, and a prepare result that still asks for consent.
        val cases = listOf(
            { Api.logout(app) } to "未登录（账号已退出），请登录后再连接",
            { Api.configFile(app).writeText("{ \"inbounds\": [] }") } to "配置为空或无效，请重新登录",
            { ShadowVpnService.setPrepareResult(Intent()) } to "缺少 VPN 授权",
        )
        for ((breakIt, reason) in cases) {
            freshProcess()
            // The previous case may have deleted or overwritten the config, so each case logs in
            // again first.
            assertNull(Api.login(app, "alice", "s3cret"))
            ShadowVpnService.setPrepareResult(null)
            // The activity is built before the breakage so that its onChanged callback is the one
            // that shows the failure.
            val a = activity()
            breakIt()
            // ACTION_START goes straight to the service, skipping the click, so the consent case
            // is checked inside the service itself.
            service = Robolectric.buildService(TunnelService::class.java, Intent(Tunnel.ACTION_START)).create()
            val s = service!!.startCommand(0, 1).get()
            started()
            assertEquals(reason, Tunnel.lastError)
            assertEquals(reason, a.text(R.id.statusTv))
            assertDown(s)
            service!!.destroy()
        }
        service = null
    }

    @Test fun disconnectStopRevokeAndCoreStopAllTearDown() {
        // The three stop paths are a second click on connectBtn, which sends ACTION_STOP, the
        // system revoking the VPN, and serviceStop.
        val stops = listOf<(Activity, TunnelService) -> Unit>(
            { a, _ -> clickConnect(a) },
            { _, s -> s.onRevoke() },
            { _, s -> s.serviceStop() },
        )
        for (stop in stops) {
            val (a, s) = connect()
            stop(a, s)
            assertTrue(waitFor { !Tunnel.connected })
            assertDown(s)
            assertTrue(shadowOf(s).isForegroundStopped)
            // A full teardown also resets the session start time in Stats to 0.
            assertEquals(0L, Stats.sessionStart)
            assertEquals("未连接", a.text(R.id.statusTv))
            service!!.destroy()
            service = null
            freshProcess()
        }
    }

    @Test fun aDisconnectWhileConnectingLeavesTheTunnelDown() {
        ShadowVpnService.setPrepareResult(null)
        val a = activity()
        // The start thread reads the bundled rule sets before it makes the command server: holding
        // the assets' lock keeps it there while the user disconnects.
        val s = synchronized(app.assets) {
            clickConnect(a)
            clickConnect(a)
        }
        started()
        assertDown(s)
        assertEquals("未连接", a.text(R.id.statusTv))
    }

    @Test fun trafficReachesStatsAndTheLifetimeTotalOutlivesTheProcess() {
        val (_, s) = connect()
        // Bytes are written only once the command server has a client.
        assertTrue(waitFor { CommandServer.running!!.clients.isNotEmpty() })
        // 3000 bytes written into the FIFO behind the TUN descriptor must show up as session
        // traffic and as the lifetime total.
        FileOutputStream(ShadowVpnBuilder.fifo!!).use { it.write(ByteArray(3000)) }
        assertTrue(waitFor { Stats.sessionBytes == 3000L })
        assertTrue(Stats.upRate > 0)
        assertEquals(3000L, Stats.lifetimeBytes(app))

        s.serviceStop()
        // Stopping resets the session count but saves the lifetime total to the jnqj preferences
        // under life_total.
        assertEquals(0L, Stats.sessionBytes)
        assertEquals(3000L, app.getSharedPreferences("jnqj", Context.MODE_PRIVATE).getLong("life_total", 0))
        freshProcess()
        // freshProcess sets the in-memory lifeBytes to -1, so this reads the saved 3000 back from
        // the preferences.
        assertEquals(3000L, Stats.lifetimeBytes(app))
    }

    @Test fun theCoreFollowsTheDefaultNetworkAndItsNotificationsReplaceTheText() {
        val (_, s) = connect()
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        val lo = cm.allNetworks[0]
        // The loopback network gets WIFI with INTERNET and the link from loLink. The other network
        // gets capabilities but no link properties.
        shadowOf(cm).setNetworkCapabilities(lo, NetworkTest.caps(android.net.NetworkCapabilities.TRANSPORT_WIFI))
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks[1], NetworkTest.caps(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
        shadowOf(cm).setLinkProperties(lo, NetworkTest.loLink())
        shadowOf(cm).networkCallbacks.single().onAvailable(lo)

        // Once NetMonitor picks lo, the notification text becomes the interface description. For
        // example, "lo #1 mtu 65536 type 0 flags F metered true addresses [...127.0.0.1/8...] dns
        // [fe80:0:0:0:0:0:0:1]", where F is the flags computed below.
        val text = shadowOf(nm).getNotification(1).text()
        val nif = java.net.NetworkInterface.getByName("lo")
        val flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_LOOPBACK or
            (if (nif.supportsMulticast()) OsConstants.IFF_MULTICAST else 0)
        assertTrue(text, text.startsWith("lo #${nif.index} mtu ${nif.mtu} type 0 flags $flags metered true addresses ["))
        assertTrue(text, text.contains("127.0.0.1/8"))
        // The %1 scope from loLink's DNS address must not appear in the text.
        assertFalse(text, text.contains("%"))
        assertTrue(text, text.endsWith("dns [fe80:0:0:0:0:0:0:1]"))
        // The other network has no link properties and is not listed.
        var n = 0
        val all = s.getInterfaces()
        while (all.hasNext()) { all.next(); n++ }
        // getInterfaces lists only the network that has link properties.
        assertEquals(1, n)

        s.sendNotification(io.nekohasekai.libbox.Notification("title only", null))
        assertEquals("title only", shadowOf(nm).getNotification(1).text())
        s.sendNotification(io.nekohasekai.libbox.Notification(null, null))
        // With both title and text null, the notification falls back to the fixed text Jenico-VPN.
        assertEquals("Jenico-VPN", shadowOf(nm).getNotification(1).text())
    }
}
