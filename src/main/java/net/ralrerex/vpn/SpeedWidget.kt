/*
 * Home-screen widget provider that draws each widget as one bitmap from WidgetRender and shows it
 * in an image view; tapping the widget opens MainActivity. The system calls onUpdate and
 * onAppWidgetOptionsChanged, and other code calls pushAll to refresh every placed instance. Every
 * path ends in render, which uses sizePx to turn the widget's reported dp size into capped pixels,
 * then draws the bitmap and pushes RemoteViews. Render and update failures are dropped, so one
 * widget cannot stop the loop over the others.
 */
package net.ralrerex.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews
import kotlin.math.max
import kotlin.math.min

/**
 * 主屏小组件（AppWidgetProvider）。
 *
 * 组件内仅用 ImageView 显示 WidgetRender 合成的 Bitmap。
 */
class SpeedWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(context, manager, id)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, newOptions: Bundle) {
        render(context, manager, id)
    }

    companion object {
        /** 把最新状态推到所有小组件 */
        fun pushAll(context: Context) {
            // Returns quietly if there is no manager or the widget id lookup fails.
            val mgr = AppWidgetManager.getInstance(context) ?: return
            val ids = runCatching {
                mgr.getAppWidgetIds(ComponentName(context, SpeedWidget::class.java))
            }.getOrNull() ?: return
            for (id in ids) render(context, mgr, id)
        }

        /** 按当前宽高（dp）算出尺寸并渲染 Bitmap */
        private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val (w, h) = sizePx(context, manager, appWidgetId)
            // A failed render returns early and leaves the widget showing its previous image.
            val bmp = runCatching { WidgetRender.render(context, w, h) }.getOrNull() ?: return
            val views = RemoteViews(context.packageName, R.layout.widget_speed).apply {
                setImageViewBitmap(R.id.widget_image, bmp)
                // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent for all
                // widgets, and FLAG_IMMUTABLE meets the API 31 rule that a mutability flag must be
                // set.
                val pi = PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                setOnClickPendingIntent(R.id.widget_root, pi)
            }
            runCatching { manager.updateAppWidget(appWidgetId, views) }
        }

        /** 依据 widget 当前 dp 尺寸换算 px，并按 Bitmap 上限缩放 */
        private fun sizePx(context: Context, manager: AppWidgetManager, id: Int): Pair<Int, Int> {
            val dm = context.resources.displayMetrics
            val density = dm.density
            // Any orientation other than landscape, including undefined, is treated as portrait.
            val portrait = context.resources.configuration.orientation !=
                Configuration.ORIENTATION_LANDSCAPE
            val opts = runCatching { manager.getAppWidgetOptions(id) }.getOrNull()
            var rawW = 0
            val rawH: Int
            if (opts != null) {
                val mnW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val mxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                val mnH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                val mxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                // 竖屏：宽取最小值、高取最大值；横屏反之
                rawH = if (portrait) mxH else mnH
                rawW = if (portrait) mnW else mxW
            } else { rawH = 0 }

            // A missing or zero size falls back to 250 by 116 dp before density scaling.
            var pw = ((if (rawW <= 0) 250 else rawW) * density).toInt()
            var ph = ((if (rawH <= 0) 116 else rawH) * density).toInt()
            val cap = 640
            // Shrinks the bitmap so its longer side is at most 640 px, keeping the aspect ratio,
            // and never enlarges it. Example: 400 by 200 dp at density 2.75 gives 1100 by 550 px,
            // the scale is 640/1100 ≈ 0.582, and the result is 640 by 320.
            val scale = min(1f, cap.toFloat() / max(pw, ph))
            // The floors of 140 and 90 px apply after the cap, so a very small widget still gets a
            // usable bitmap, although its aspect ratio may change.
            pw = (pw * scale).toInt().coerceAtLeast(140)
            ph = (ph * scale).toInt().coerceAtLeast(90)
            return pw to ph
        }
    }
}
