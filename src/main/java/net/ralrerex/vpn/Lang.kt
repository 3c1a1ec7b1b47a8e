/*
 * Returns en when the shared jnqj preference uiLang is "en", otherwise zh.
 */
package net.ralrerex.vpn

import android.content.Context

/** UI 语言：与小组件同读 jnqj/uiLang，"en" 为英文，其余为中文。 */
object Lang {
    fun tr(ctx: Context, zh: String, en: String): String =
        if (ctx.getSharedPreferences("jnqj", Context.MODE_PRIVATE).getString("uiLang", "zh") == "en") en else zh
}
