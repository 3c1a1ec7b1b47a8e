package net.ralrerex.vpn

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** 账号服务器：登录取回该账号的配置，写入 TunnelService 读取的文件。 */
object Api {
    fun configFile(ctx: Context) = File(ctx.filesDir, "config.json")

    /**
     * Blocks on the network, so callers run it on a worker thread. Returns null once the config is
     * written, else the server's reason for refusing.
     */
    fun login(ctx: Context, user: String, pass: String): String? {
        val c = URL("${Consts.api}/login").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use {
                it.write("user=${URLEncoder.encode(user, "UTF-8")}&pass=${URLEncoder.encode(pass, "UTF-8")}".toByteArray())
            }
            val ok = c.responseCode == HttpURLConnection.HTTP_OK
            val body = (if (ok) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
            if (!ok) return body
            configFile(ctx).writeText(body)
            return null
        } finally {
            c.disconnect()
        }
    }

    fun logout(ctx: Context) { configFile(ctx).delete() }
}
