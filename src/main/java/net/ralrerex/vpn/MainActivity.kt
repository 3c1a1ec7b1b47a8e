/*
 * Shows the login box or the home box by whether Api's config file exists, and drives login,
 * logout, connect and disconnect from their buttons. Login runs Api.login on a worker thread and
 * posts a refresh back to the main thread. Connect first gets VPN consent through
 * VpnService.prepare, then starts TunnelService in the foreground with ACTION_START. Disconnect
 * and logout send ACTION_STOP with a plain startService. Tunnel.connected, starting and lastError
 * are shared state that refresh reads, and Tunnel.onChanged, set here and cleared in onDestroy,
 * makes the screen follow the tunnel.
 */
package net.ralrerex.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import kotlin.concurrent.thread

/**
 * 主界面：未登录显示登录框，登录后显示连接开关、状态与退出。
 */
class MainActivity : Activity() {

    /**
     * All four are bound in onCreate before its first refresh; refresh writes to each of them, so
     * it must not run before these assignments.
     */
    private lateinit var loginBox: View
    private lateinit var homeBox: View
    private lateinit var connectBtn: Button
    private lateinit var statusTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loginBox = view(R.id.loginBox)
        homeBox = view(R.id.homeBox)
        connectBtn = view(R.id.connectBtn)
        statusTv = view(R.id.statusTv)
        val userEt = view<EditText>(R.id.userEt)
        val passEt = view<EditText>(R.id.passEt)
        userEt.hint = tr("账号", "User name")
        passEt.hint = tr("密码", "Password")
        view<TextView>(R.id.verTv).text = BuildConfig.VERSION_NAME
        view<Button>(R.id.loginBtn).apply {
            text = tr("登录", "Log in")
            // The user name is trimmed but the password is sent exactly as typed.
            setOnClickListener { login(userEt.text.toString().trim(), passEt.text.toString()) }
        }
        view<Button>(R.id.logoutBtn).apply {
            text = tr("退出登录", "Log out")
            setOnClickListener {
                // While the tunnel is up or still starting, a stop goes out before the config is
                // deleted, and refresh then shows the login box.
                if (tunnelOn) sendToService(Tunnel.ACTION_STOP)
                Api.logout(this@MainActivity)
                refresh()
            }
        }
        connectBtn.setOnClickListener {
            if (tunnelOn) { sendToService(Tunnel.ACTION_STOP); return@setOnClickListener }
            // 先取得 VPN 授权；已授权时 prepare 返回 null
            val consent = VpnService.prepare(this)
            // When consent is already held, this calls the result handler by hand, so both paths
            // start the service from one place.
            if (consent == null) onActivityResult(REQ_VPN, RESULT_OK, null)
            else startActivityForResult(consent, REQ_VPN)
        }
        // Tunnel.onChanged holds a single callback: this replaces any earlier one, and onDestroy
        // sets it back to null.
        Tunnel.onChanged = { refresh() }
        refresh()
    }

    override fun onDestroy() {
        Tunnel.onChanged = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a granted consent for REQ_VPN starts the service; a cancelled dialog sends nothing.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) sendToService(Tunnel.ACTION_START)
    }

    private fun sendToService(action: String) {
        val i = Intent(this, TunnelService::class.java).setAction(action)
        // 启动须走前台服务；停止只投递指令
        if (action == Tunnel.ACTION_START) ContextCompat.startForegroundService(this, i) else startService(i)
    }

    private fun login(user: String, pass: String) {
        if (user.isEmpty() || pass.isEmpty()) { toast(tr("请输入账号和密码", "Enter user name and password")); return }
        // 网络请求在工作线程，结果回主线程
        thread(name = "jnqj-login") {
            // Any exception becomes a message. A null err means the server answered 200 and the
            // config file was written.
            val err = try { Api.login(this, user, pass) } catch (e: Exception) { tr("网络错误：", "Network error: ") + e.message }
            // Refresh runs on both outcomes. After a success the config file now exists, so the
            // home box replaces the login box.
            runOnUiThread { if (err != null) toast(err); refresh() }
        }
    }

    private fun refresh() {
        val loggedIn = Api.configFile(this).exists()
        loginBox.visibility = if (loggedIn) View.GONE else View.VISIBLE
        homeBox.visibility = if (loggedIn) View.VISIBLE else View.GONE
        connectBtn.text = if (tunnelOn) tr("断开", "Disconnect") else tr("连接", "Connect")
        // A recorded lastError takes the status line ahead of the state, so a failed start keeps
        // showing its reason until lastError is cleared.
        statusTv.text = Tunnel.lastError ?: when {
            Tunnel.connected -> tr("已连接", "Connected")
            Tunnel.starting -> tr("正在连接…", "Connecting…")
            else -> tr("未连接", "Disconnected")
        }
    }

    /**
     * Counts a tunnel that is still starting as on, so Connect pressed during a start sends a stop
     * instead of a second start.
     */
    private val tunnelOn get() = Tunnel.connected || Tunnel.starting

    // android-all marks findViewById @Nullable; every id looked up here is in activity_main.
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun tr(zh: String, en: String) = Lang.tr(this, zh, en)

    companion object {
        // Request code that ties the consent dialog's result to onActivityResult.
        private const val REQ_VPN = 1
    }
}
