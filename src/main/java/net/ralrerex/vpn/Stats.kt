/*
 * Holds live traffic rates and session counters in process memory, plus a lifetime byte total kept
 * in shared preferences. onConnect resets the session. Each onTick adds the deltas and writes the
 * total every 30 ticks, and onDisconnect clears the session and writes the total once more.
 */
package net.ralrerex.vpn

import android.content.Context

/** 进程内存中的实时流量状态。 */
object Stats {
    @Volatile var upRate = 0L        // 瞬时上行 B/s
    @Volatile var downRate = 0L      // 瞬时下行 B/s
    @Volatile var sessionStart = 0L   // 本次会话开始时间戳（0=未连）
    @Volatile var sessionBytes = 0L   // 本次会话累计

    // 永久累计：跨会话的总流量。内存累加，onDisconnect 存盘，
    // 另每 30 次采样节流落盘。
    @Volatile private var lifeBytes = -1L   // -1=未从 prefs 加载
    private const val PREFS = "jnqj"
    private const val KEY_LIFE = "life_total"
    private var ticks = 0

    /** 进程内累计字节（懒加载自 prefs）。首次读取时定基准。 */
    fun lifetimeBytes(ctx: Context): Long {
        // Loads from preferences only once; later calls return the in-memory sum, which includes
        // bytes not yet written.
        if (lifeBytes < 0) {
            lifeBytes = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LIFE, 0L)
        }
        return lifeBytes
    }

    fun onConnect() {
        sessionStart = System.currentTimeMillis()
        sessionBytes = 0; upRate = 0; downRate = 0
    }

    /** StatusClient 回调：本次字节量累加，每 30 次落盘一次防丢。 */
    fun onTick(ctx: Context, dUp: Long, dDown: Long) {
        upRate = dUp; downRate = dDown
        sessionBytes += dUp + dDown
        // Loading before adding keeps the saved total from being overwritten by a count that
        // starts at zero.
        if (lifeBytes < 0) lifetimeBytes(ctx)
        lifeBytes += dUp + dDown
        // For example, with one tick per second the total is written about every 30 seconds.
        if (++ticks >= 30) { ticks = 0; persist(ctx) }
    }

    fun onDisconnect(ctx: Context) {
        upRate = 0; downRate = 0
        sessionStart = 0; sessionBytes = 0
        persist(ctx)   // 带上最新累计
    }

    private fun persist(ctx: Context) {
        // An unloaded total means nothing was counted since the process started, so the stored
        // value is left unchanged.
        if (lifeBytes < 0) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LIFE, lifeBytes).apply()
    }
}
