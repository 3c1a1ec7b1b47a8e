package net.ralrerex.vpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.appcompat.content.res.AppCompatResources

import java.util.Locale

import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin

/**
 * Draws the widget bitmap: a header with logo and connection status, and four
 * arc gauges (download, upload, session traffic, total traffic). The speed
 * gauges shift toward red as the rate approaches MBPS_BRIGHT.
 */
object WidgetRender {

    private const val BG_TOP = 0xFF1E1B22.toInt()
    private const val BG_BOT = 0xFF0C0B10.toInt()
    private const val BRAND = 0xFFC2B59B.toInt()
    // Accent colors for the four gauges: down, up, session, total.
    private val ACCENTS = intArrayOf(0xFFEAD19C.toInt(), 0xFF79D8C2.toInt(), 0xFFD6C293.toInt(), 0xFFD6A19A.toInt())
    private const val WORD = 0xFFE8E2D5.toInt()
    private const val DIM_TX = 0xFF8E8A90.toInt()
    private const val BIG_TX = 0xFFF6F4EF.toInt()
    private const val TICK = 0xFF524F59.toInt()
    private const val OK_DOT = 0xFF34D399.toInt()
    private const val TRACK = 0xFF33313B.toInt()
    private const val MBPS_BRIGHT = 30.0
    @Volatile
    private var peakDown = 0.0
    @Volatile
    private var peakUp = 0.0
    // Order is constant: 0 Down, 1 Up, 2 Session, 3 Total. The gauges
    // reflow to 4×1 (wide) or 2×2 (squarish).

    fun render(ctx: Context, w: Int, h: Int): Bitmap {
        // A fresh bitmap on each call; the caller owns it.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Raw rates in Mbps fill the speed arcs and drive the accent color;
        // rates and session traffic read as zero while disconnected.
        val connected = Tunnel.connected
        val down = if (connected) Stats.downRate else 0L
        val up = if (connected) Stats.upRate else 0L
        val sess = if (connected) Stats.sessionBytes else 0L
        val life = Stats.lifetimeBytes(ctx)
        // Treats the rate as bytes per second: ×8 for bits, /1e6 for decimal megabits. 3,750,000
        // B/s = 30 Mbps, which fills the speed arc.
        val dMbps = down * 8.0 / 1e6
        val uMbps = up * 8.0 / 1e6

        val r = minOf(w, h) * 0.13f
        drawBackground(c, w, h, r)

        val pad = minOf(w, h) * 0.06f
        // Header height follows the widget height but is clamped to 22..68,
        // so tall layouts keep enough room for the gauges.
        val headerH = (h * 0.23f).coerceIn(22f, 68f)
        val header = RectF(pad, pad, w - pad, pad + headerH)
        drawHeader(c, ctx, header, connected)

        val gridTop = header.bottom + pad * 0.4f
        val grid = RectF(pad, gridTop, w - pad, h - pad)
        // A grid at least 1.9 times as wide as tall gets one row. A 400×120 grid (ratio 3.3) gives
        // 4×1; 200×160 gives 2×2.
        val wide = grid.width() / grid.height() >= 1.9f
        val cols = if (wide) 4 else 2
        val rows = 4 / cols
        val cw = grid.width() / cols
        val ch = grid.height() / rows

        // Speed arcs fill linearly up to MBPS_BRIGHT; traffic arcs use the
        // position within the current power of ten (see trafficFrac).
        val vD = (dMbps / MBPS_BRIGHT).toFloat().coerceIn(0f, 1f)
        val vU = (uMbps / MBPS_BRIGHT).toFloat().coerceIn(0f, 1f)
        // Sequence matches the loop below: 0 Down, 1 Up, 2 Session, 3 Total.
        val v = floatArrayOf(vD, vU, trafficFrac(sess.toDouble()), trafficFrac(life.toDouble()))

        val parts = arrayOf(
            humanSplit(sess),
            humanSplit(life))
        // Each index must match v, unit, caption and tColor; reordering one array alone mislabels
        // the gauges.
        val big = arrayOf(fmtMbps(dMbps), fmtMbps(uMbps), parts[0].first, parts[1].first)
        val unit = arrayOf("Mbps", "Mbps", parts[0].second, parts[1].second)
        // All visible strings follow the UI language: EN on "en", otherwise Chinese.
        val en = ctx.getSharedPreferences("jnqj", Context.MODE_PRIVATE).getString("uiLang", "zh") == "en"
        val caption = if (en) arrayOf("Down", "Up", "Session", "Total") else arrayOf("\u4E0B\u8F7D", "\u4E0A\u4F20", "\u672C\u6B21", "\u7D2F\u8BA1")
        // Speed gauges shift toward red with the rate; traffic gauges keep their accent.
        val tColor = intArrayOf(
            redshift(ACCENTS[0], minOf(1.0, dMbps / MBPS_BRIGHT)),
            redshift(ACCENTS[1], minOf(1.0, uMbps / MBPS_BRIGHT)),
            ACCENTS[2], ACCENTS[3])

        for (i in 0..3) {
            // Row-major placement: in 2×2, index 2 (Session) lands at column 0, row 1.
            val cx = i % cols
            val cy = i / cols
            val cell = RectF(grid.left + cx * cw, grid.top + cy * ch,
                grid.left + (cx + 1) * cw, grid.top + (cy + 1) * ch)
            drawGauge(c, cell, v[i], tColor[i], big[i], unit[i], caption[i])
        }
        return bmp
    }

    private fun drawBackground(c: Canvas, w: Int, h: Int, r: Float) {
        val wf = w.toFloat()
        val hf = h.toFloat()
        val rect = RectF(0f, 0f, wf, hf)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(0f, 0f, 0f, hf, BG_TOP, BG_BOT, Shader.TileMode.CLAMP)
        c.drawRoundRect(rect, r, r, p)
        p.shader = null

        val save = c.save()
        val clip = Path()
        clip.addRoundRect(rect, r, r, Path.Direction.CW)
        // The clip keeps the radial glow inside the rounded corners; restoreToCount drops the clip
        // again before the border is drawn.
        c.clipPath(clip)
        p.shader = RadialGradient(
            wf * 0.30f, 0f, hf * 0.95f,
            intArrayOf(withAlpha(ACCENTS[0], 30), withAlpha(ACCENTS[0], 0)),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(rect, p)
        c.restoreToCount(save)
        p.shader = null

        p.style = Paint.Style.STROKE
        p.strokeWidth = maxOf(1f, minOf(w, h) * 0.004f)
        p.color = withAlpha(BRAND, 30)
        // Thin brand-colored border, inset by 1.5 stroke widths from the edge.
        val inset = p.strokeWidth * 1.5f
        c.drawRoundRect(RectF(inset, inset, wf - inset, hf - inset), r, r, p)
    }

    private fun drawHeader(c: Canvas, ctx: Context, rect: RectF, on: Boolean) {
        val s = rect.height()
        // Square logo on the left, vertically centered; skipped if the drawable fails to load.
        val logoSide = s * 0.96f
        val logo = runCatching { AppCompatResources.getDrawable(ctx, R.drawable.widget_logo) }.getOrNull()
        if (logo != null) {
            val lx = rect.left
            val ly = rect.top + (s - logoSide) / 2f
            logo.setBounds(lx.toInt(), ly.toInt(), (lx + logoSide).toInt(), (ly + logoSide).toInt())
            logo.draw(c)
        }
        // Wordmark "Jenico" next to the logo, vertically centered in the header.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textAlign = Paint.Align.LEFT
        p.color = WORD
        p.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        p.textSize = s * 0.46f
        p.letterSpacing = 0.14f
        val fm = p.fontMetrics
        // ascent is negative. Subtracting the mean of ascent and descent puts the glyphs' visual
        // center on the header midline.
        val baseline = (rect.top + s / 2f) - (fm.ascent + fm.descent) / 2f
        // Starts just past the logo with a small gap.
        c.drawText("Jenico", rect.left + logoSide * 1.04f, baseline, p)
        // Reset because the same Paint draws the status word below.
        p.letterSpacing = 0f

        // Status dot on the right: green with a soft halo when connected, gray otherwise.
        val dr = s * 0.14f
        val dx = rect.right - dr
        val dy = rect.top + s * 0.5f
        val dp = Paint(Paint.ANTI_ALIAS_FLAG)
        dp.style = Paint.Style.FILL
        if (on) {
            dp.color = withAlpha(OK_DOT, 46)
            c.drawCircle(dx, dy, dr * 2.1f, dp)
            dp.color = OK_DOT
        } else {
            dp.color = TICK
        }
        c.drawCircle(dx, dy, dr, dp)

        // Status word only when the header is wide enough.
        if (rect.width() > s * 6f) {
            p.textAlign = Paint.Align.RIGHT
            p.color = if (on) OK_DOT else DIM_TX
            p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            p.textSize = s * 0.36f
            val fm2 = p.fontMetrics
            val ty = rect.top + s / 2f - (fm2.ascent + fm2.descent) / 2f
            val en = ctx.getSharedPreferences("jnqj", Context.MODE_PRIVATE).getString("uiLang", "zh") == "en"
            // Right-aligned so the word ends at the left edge of the dot's halo (radius 2.1 × dr).
            c.drawText(if (on) { if (en) "Online" else "\u5728\u7EBF" } else { if (en) "Offline" else "\u79BB\u7EBF" }, dx - dr * 2.1f, ty, p)
        }
    }

    private fun drawGauge(c: Canvas, cell: RectF, frac: Float, accent: Int,
                          big: String, unit: String, caption: String) {
        // Layout leaves headroom for BOTH the caption (top) and unit (bottom).
        val top = cell.height() * 0.22f
        val cx = cell.centerX()
        // This always equals cell.bottom, so the gauge area runs from below the caption band to
        // the cell's bottom edge. For a 100×80 cell: top = 17.6, area height = 62.4, r = min(40,
        // 28.7) = 28.7.
        val cyMax = cell.top + top + (cell.height() - top)
        val r = minOf(cell.width() * 0.40f, (cyMax - (cell.top + top)) * 0.46f)
        // Cells too small for a readable dial draw nothing at all, not even caption or number.
        if (r < 6f) return
        val cy = cell.top + top + (cyMax - (cell.top + top)) / 2f
        val sw = maxOf(1.6f, r * 0.075f)
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        val bright = brighten(accent, 46)

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND

        // 270° track: from 135° (lower-left) clockwise to 405° (= 45° lower-right).
        p.color = TRACK
        p.strokeWidth = sw
        c.drawArc(oval, 135f, 270f, false, p)

        val sweep = 270f * frac
        // Glow starts at 1 %, the needle at 0.8 %, the plain arc at any positive value, so tiny
        // values show only a thin arc.
        if (frac > 0.01f) {
            // Colored glow under the arc.
            p.color = withAlpha(accent, 60)
            p.strokeWidth = sw * 2.6f
            p.maskFilter = BlurMaskFilter(sw * 1.7f, BlurMaskFilter.Blur.NORMAL)
            c.drawArc(oval, 135f, sweep, false, p)
            // Cleared so the main arc and the ticks are not blurred.
            p.maskFilter = null
        }
        p.color = accent
        p.strokeWidth = sw
        if (frac > 0f) c.drawArc(oval, 135f, sweep, false, p)

        // Scale ticks over the whole arc; lit ones up to the current value.
        if (r >= 20f) {
            // One line per unit of r, clamped to 20..40. The loop is inclusive, so both arc ends
            // get a tick. With r = 30 there are 27 steps and 28 lines; majors fall at 0, 6, 12, 18
            // and 24.
            val ticks = (r * 0.9f).toInt().coerceIn(20, 40)
            for (t in 0..ticks) {
                val a = t.toFloat() / ticks
                val major = t % 6 == 0
                // The small tolerance lights a tick that sits exactly at the value despite float
                // rounding.
                val lit = a <= frac + 0.012f
                val r0 = r - sw * 0.9f
                val r1 = r0 - if (major) r * 0.17f else r * 0.10f
                val ang = Math.toRadians((a * 270f + 135f).toDouble())
                val cs = cos(ang).toFloat()
                val sn = sin(ang).toFloat()
                p.color = if (lit) (if (major) bright else accent) else TICK
                p.strokeWidth = if (major) sw * 0.55f else sw * 0.34f
                c.drawLine(cx + r0 * cs, cy + r0 * sn, cx + r1 * cs, cy + r1 * sn, p)
            }
        }

        // Bright needle point at the end of the arc.
        if (frac > 0.008f) {
            val ang = Math.toRadians((frac * 270f + 135f).toDouble())
            val nx = cx + r * cos(ang).toFloat()
            val ny = cy + r * sin(ang).toFloat()
            val dp = Paint(Paint.ANTI_ALIAS_FLAG)
            dp.style = Paint.Style.FILL
            dp.color = withAlpha(accent, 70)
            dp.maskFilter = BlurMaskFilter(sw * 1.8f, BlurMaskFilter.Blur.NORMAL)
            c.drawCircle(nx, ny, sw * 1.4f, dp)
            dp.maskFilter = null
            dp.color = bright
            c.drawCircle(nx, ny, sw * 0.75f, dp)
        }

        // Caption at top, colored by gauge.
        val tp = Paint(Paint.ANTI_ALIAS_FLAG)
        tp.textAlign = Paint.Align.CENTER
        tp.color = accent
        tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tp.textSize = r * 0.42f
        c.drawText(caption, cx, cell.top + top * 0.8f, tp)

        // Big number and unit.
        tp.color = BIG_TX
        tp.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        tp.textSize = r * 0.66f
        val fm = tp.fontMetrics
        // Centers the number vertically on cy, then lifts it by 10 % of r to make room for the
        // unit below.
        val bigY = cy - (fm.ascent + fm.descent) / 2f - r * 0.10f
        c.drawText(big, cx, bigY, tp)

        tp.color = DIM_TX
        tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tp.textSize = r * 0.34f
        c.drawText(unit, cx, cy + r * 0.44f, tp)
    }

    /**
     * Color.rgb yields an opaque color, so any alpha in color is dropped.
     */
    private fun brighten(color: Int, amt: Int): Int = Color.rgb(
        (Color.red(color) + amt).coerceIn(0, 255),
        (Color.green(color) + amt).coerceIn(0, 255),
        (Color.blue(color) + amt).coerceIn(0, 255))

    /**
     * Blends [base] toward pure red #FF3B30 by the square of [t] (clamped to 0..1):
     * small values barely change the color, at t=1 it is fully red.
     */
    private fun redshift(base: Int, t: Double): Int {
        val x = t.coerceIn(0.0, 1.0)
        val k = x * x                       // quadratic: most of the shift happens near the top
        // Linear blend per channel by k. At t = 0.5, k = 0.25, so red 0xEA (234) becomes 234 + 21
        // × 0.25 ≈ 239.
        fun ch(b: Int, tgt: Int): Int = (b + (tgt - b) * k).toInt().coerceIn(0, 255)
        return Color.rgb(
            ch(Color.red(base), 0xFF),
            ch(Color.green(base), 0x3B),
            ch(Color.blue(base), 0x30))
    }

    /** Rounds x up to 1, 2, 5 or 10 times its power of ten; 1.0 for x ≤ 0. */
    private fun niceCeil(x: Double): Double {
        if (x <= 0.0) return 1.0
        val e = Math.pow(10.0, Math.floor(log10(x)))
        val m = x / e
        return e * (if (m <= 1.0) 1.0 else if (m <= 2.0) 2.0 else if (m <= 5.0) 5.0 else 10.0)
    }

    /** log10 FRACTION: 217→.336, 999→.999, 1000→0, 1234→.092. 0 for x ≤ 1. */
    private fun logFrac(x: Double): Double =
        if (x <= 1.0) 0.0 else { val l = log10(x); l - Math.floor(l) }

    /**
     * Arc fraction from the position within the current power of ten,
     * mapped to 0.12..1. Below 1 byte the arc is 0.
     */
    private fun trafficFrac(x: Double): Float {
        // Exactly 1 byte passes this check and gets the 0.12 minimum, since logFrac(1) is 0.
        if (x < 1.0) return 0f
        // Example: 5 MB = 5,242,880 bytes, log10 ≈ 6.7196, fraction .7196, arc 0.12 + 0.88 × .7196
        // ≈ 0.753. The arc drops back to 0.12 each time the count crosses a power of ten (999,999
        // → ≈1.0, 1,000,000 → 0.12).
        return (0.12 + 0.88 * logFrac(x)).toFloat()
    }

    /**
     * Locale.US keeps '.' as the decimal mark on every device. 12.34 → "12.3", 250.6 → "251".
     */
    private fun fmtMbps(m: Double): String =
        if (m >= 100.0) String.format(Locale.US, "%.0f", m)
        else String.format(Locale.US, "%.1f", m)

    /** Splits a byte count into the number and its unit (KB, MB or GB). */
    private fun humanSplit(b: Long): Pair<String, String> = when {
        // Binary units. GB keeps two decimals, MB and KB none, so 1.5 MB shows "2" and 500 bytes
        // shows "0" KB.
        b >= 1_073_741_824L -> String.format(Locale.US, "%.2f", b.toDouble() / 1_073_741_824L) to "GB"
        b >= 1_048_576L -> String.format(Locale.US, "%.0f", b.toDouble() / 1_048_576L) to "MB"
        else -> String.format(Locale.US, "%.0f", b.toDouble() / 1024L) to "KB"
    }

    private fun withAlpha(color: Int, alpha: Int): Int =
        (alpha shl 24) or (color and 0x00FFFFFF)

}
