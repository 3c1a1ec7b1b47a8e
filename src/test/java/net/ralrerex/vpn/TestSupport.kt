package net.ralrerex.vpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; false after 10 s. */
fun waitFor(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Process-wide state outlives a test in Robolectric's sandbox: start each test from a fresh process. */
fun freshProcess() {
    Tunnel.connected = false; Tunnel.starting = false; Tunnel.lastError = null; Tunnel.onChanged = null
    NetMonitor.stop()
    NetMonitor.setListener(null)
    Stats.onConnect()
    Stats::class.java.getDeclaredField("lifeBytes").apply { isAccessible = true }.setLong(Stats, -1L)
    ShadowVpnBuilder.clear()
}

fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun Activity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
