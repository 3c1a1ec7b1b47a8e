package net.ralrerex.vpn

object Consts {
    /** The VPN server (the config's vless outbound), routed direct around the tunnel. */
    const val SERVER = "127.0.0.1"

    /** The account server's base URL: a setting, pointing at this machine, where its stand-in runs. */
    @Volatile var api = "http://$SERVER:18765"
}
