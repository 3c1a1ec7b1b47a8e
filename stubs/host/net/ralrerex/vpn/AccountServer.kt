/*
 * Stand-in for the account server, which cannot be had here (see README, "Stand-ins"): a loopback
 * HTTP server that checks a user name and password against the accounts it holds and answers with
 * that account's config, or refuses with a reason.
 */
package net.ralrerex.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class AccountServer(port: Int, private val accounts: Map<String, String>) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/login") { ex ->
            val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val user = form["user"].orEmpty()
            val ok = accounts[user] != null && accounts[user] == form["pass"]
            val body = (if (ok) config(user) else "账号或密码错误").toByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The account's config, laid out as TunnelService.startTunnel's patches expect. */
    private fun config(user: String) = """
        {
          "log": { "level": "info" },
          "dns": {
            "servers": [ { "tag": "local", "address": "local", "detour": "direct" } ],
            "strategy": "prefer_ipv4"
          },
          "inbounds": [
            { "type": "tun", "tag": "tun-in", "address": [ "172.19.0.1/30", "fdfe:dcba:9876::1/126" ], "mtu": 9000, "auto_route": true, "strict_route": true, "stack": "system" }
          ],
          "outbounds": [
            { "type": "selector", "tag": "proxy", "outbounds": [ "auto", "vless" ], "default": "auto" },
            { "type": "urltest", "tag": "auto", "outbounds": [ "vless" ] },
            { "type": "vless", "tag": "vless", "server": "${Consts.SERVER}", "server_port": 443, "uuid": "${UUID.nameUUIDFromBytes(user.toByteArray())}" },
            { "type": "direct", "tag": "direct" }
          ],
          "route": {
            "rules": [
              { "protocol": "dns", "action": "hijack-dns" },
              { "rule_set": [ "geosite-cn", "geoip-cn" ], "outbound": "direct" }
            ],
            "rule_set": [
              { "type": "remote", "tag": "geosite-cn", "format": "binary", "url": "file://__RULES__/geosite-cn.srs", "download_detour": "direct" },
              { "type": "remote", "tag": "geoip-cn", "format": "binary", "url": "file://__RULES__/geoip-cn.srs", "download_detour": "direct" }
            ],
            "final": "proxy"
          }
        }
    """.trimIndent()
}
