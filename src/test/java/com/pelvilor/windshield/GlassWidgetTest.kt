/*
 * Checks the home-screen widget. A placed widget must show a square bitmap sized from 110 dp and
 * capped at 400 px, clear at the corners and opaque in the middle. Tapping it must start the setup
 * screen. Refresh requests are spaced in time on the main looper to show when the drawable gets
 * replaced.
 */
package com.pelvilor.windshield

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The home-screen widget. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * The widget's ImageView, looked up again on each call so a newly drawn view is seen.
     */
    private fun glass(id: Int) = widgets.getViewFor(id).findViewById<ImageView>(R.id.glass)!!
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun aPlacedWidgetShowsARoundStillAndATapOpensSetup() {
        val id = widgets.createWidget(GlassWidget::class.java, R.layout.glass_widget)
        val still = (glass(id).drawable as BitmapDrawable).bitmap
        // 110 dp by default, in pixels, capped at 400.
        val side = minOf(400, (110 * app.resources.displayMetrics.density).toInt())
        assertEquals(side, still.width); assertEquals(side, still.height)
        // Round: the corners stay clear, the middle is the glass.
        assertEquals(0, Color.alpha(still.getPixel(0, 0)))
        assertEquals(255, Color.alpha(still.getPixel(side / 2, side / 2)))

        glass(id).performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * Two refreshes 600 ms apart must yield one new drawable. It is still the first one 1500 ms
     * after the first request and new by 1700 ms. It then stays the same for the next 3 s, so the
     * second request did not cause a further draw.
     */
    @Test fun refreshesWithinTheWaitDrawOnce() {
        val id = widgets.createWidget(GlassWidget::class.java, R.layout.glass_widget)
        val first = glass(id).drawable
        GlassWidget.refresh(app)
        idle(600)
        GlassWidget.refresh(app)
        idle(900)
        assertSame(first, glass(id).drawable)
        idle(200)
        val second = glass(id).drawable
        assertNotSame(first, second)
        idle(3000)
        assertSame(second, glass(id).drawable)
    }
}
