/*
 * Tests SpeedWidget, which draws into widget_image as a bitmap whose pixel size follows the
 * widget's options, the orientation and the screen density. The helpers place a widget through the
 * AppWidgetManager shadow, read the bitmap back, and feed new size options to the provider.
 * Pushing after a state change must draw a new bitmap, and a click on widget_root must open
 * MainActivity.
 */
package net.ralrerex.vpn

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)

    @Before fun setUp() = freshProcess()

    private fun place() = shadowOf(mgr).createWidget(SpeedWidget::class.java, R.layout.widget_speed)

    /**
     * Reads the bitmap that the widget's ImageView currently holds. A rerender shows up as a
     * different bitmap object.
     */
    private fun image(id: Int) =
        (shadowOf(mgr).getViewFor(id).findViewById<ImageView>(R.id.widget_image)!!.drawable as BitmapDrawable).bitmap

    private fun size(id: Int) = image(id).let { it.width to it.height }

    private fun resize(id: Int, minW: Int, maxW: Int, minH: Int, maxH: Int) {
        val opts = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minW)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxW)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minH)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxH)
        }
        mgr.updateAppWidgetOptions(id, opts)
        // The same options are handed straight to a new provider instance, which redraws the
        // widget.
        SpeedWidget().onAppWidgetOptionsChanged(app, mgr, id, opts)
    }

    @Test fun aPlacedWidgetShowsTheFallbackSizeRerendersOnPushAndOpensTheApp() {
        val id = place()
        // With no size options, the widget falls back to 250 by 116 pixels at the default density.
        assertEquals(250 to 116, size(id))
        val before = image(id)
        Tunnel.connected = true
        SpeedWidget.pushAll(app)
        // Only the bitmap's identity is compared, not its pixels.
        assertNotSame(before, image(id))

        shadowOf(mgr).getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun resizingPicksWidthAndHeightByOrientationAndKeepsTheFloors() {
        val id = place()
        resize(id, 300, 500, 100, 200)
        // In portrait, width is taken from minW (300) and height from maxH (200).
        assertEquals(300 to 200, size(id))
        RuntimeEnvironment.setQualifiers("+land")
        resize(id, 300, 500, 100, 200)
        // In landscape, width is taken from maxW (500) and height from minH (100).
        assertEquals(500 to 100, size(id))
        resize(id, 40, 40, 40, 40)
        // 40 by 40 is raised to the floors of 140 by 90.
        assertEquals(140 to 90, size(id))
    }

    @Test @Config(qualifiers = "xxhdpi")
    fun theLongestSideIsCappedAt640Pixels() {
        // At xxhdpi, scale 3, the 250 by 116 fallback would be 750 by 348. Capping the long side
        // at 640 keeps the ratio: 348 × 640 / 750 = 296.96, kept as 296.
        assertEquals(640 to 296, size(place()))
    }
}
