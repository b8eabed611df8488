package com.pelvilor.windshield

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Sky
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The native glass draws the sky at the stored place; a touch shows the labels, a tap names a body. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeGlassTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun drawsTheSkyAndNamesTheSunUnderATouch() {
        // A place where the Sun stands about 40° from the zenith now.
        val now = System.currentTimeMillis()
        val lon = (12.0 - (now % 86_400_000L) / 3_600_000.0) * 15 + 40
        val lat = 0.0
        Records.Bridge(app).put(Records.keys()[0], """{"loc":{"name":"Here","lat":$lat,"lon":$lon}}""")
        val phone = Phone()
        val engine = Phone.engine(phone)
        idle(1000)
        val ground = phone.bitmap.getPixel(5, 5)
        val lit = (0 until phone.h step 10).sumOf { y -> (0 until phone.w step 10).count { x -> phone.bitmap.getPixel(x, y) != ground } }
        assertTrue(lit > 500)
        // Unlabelled until touched: no glyph on the glass.
        val sun = "${Sky.PL[0].second}\uFE0E"
        assertFalse(phone.texts.toString(), sun in phone.texts)

        // The Sun's mark where Sky.at puts it, on the glass at rest (flat, heading north).
        val v = Sky.at(System.currentTimeMillis(), lat, lon, 1.5, 1.0).v[0]
        val s = phone.w / 1000f
        val x = (500 + v[0] * 272) * s
        val y = (phone.h - phone.w) / 2f + (500 - v[1] * 272) * s
        val t = SystemClock.uptimeMillis()
        val touchedAt = System.currentTimeMillis()
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        idle(1500)
        assertTrue(phone.texts.toString(), "SUN" in phone.texts)
        assertTrue(phone.texts.toString(), "${Sky.PL[1].second}\uFE0E" in phone.texts)

        // The labels fade out 9.5 s after the touch, on the wall clock the glass keeps.
        Thread.sleep(maxOf(0L, touchedAt + 9_600 - System.currentTimeMillis()))
        idle(6000)
        assertEquals(listOf<String>(), phone.texts.filter { it == sun || it == "SUN" })
    }
}
