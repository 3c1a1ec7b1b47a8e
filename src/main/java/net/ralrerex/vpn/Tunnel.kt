package net.ralrerex.vpn

import android.os.Handler
import android.os.Looper

/**
 * UI ↔ VpnService 的进程内共享开关状态与启停指令。
 * onChanged 通知 UI 刷新。
 */
object Tunnel {
    const val ACTION_START = "net.ralrerex.vpn.START"
    const val ACTION_STOP = "net.ralrerex.vpn.STOP"

    @Volatile var connected = false
    @Volatile var starting = false      // 启动进行中
    @Volatile var lastError: String? = null
    var onChanged: (() -> Unit)? = null

    /**
     * 隧道状态改变后调用：回主线程再触发 onChanged 刷新 UI。
     */
    fun notifyChanged(): Boolean {
        // post returns false when the main looper is exiting. onChanged is read when the post
        // runs, not when it is queued.
        return Handler(Looper.getMainLooper()).post { onChanged?.invoke() }
    }
}
