/*
 * Checks the flight clock drawn on the phone's glass while a flight is open, using a place record
 * in India's zone. Each scene is set by writing the record through the page bridge and letting the
 * main looper run. A frame with the flight open is kept, and the ring is found by comparing it,
 * pixel by pixel, with a frame after landing. A touch then brings up the labels, where the local
 * time and the lapse must show while open and the lapse must be gone once landed.
 */
package com.pelvilor.windshield

import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import com.pelvilor.windshield.glass.Records
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/** The flight clock on the native glass while a flight is open. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlightClockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = Records.Bridge(app)
    private val zone = "Asia/Kolkata"

    /**
     * Writes the place and the given session under the first record key, replacing what was there,
     * so each call sets the whole scene.
     */
    private fun record(session: String) = page.put(Records.keys()[0],
        """{"loc":{"name":"Delhi","lat":28.6,"lon":77.2,"tz":"$zone"},"session":$session}""")

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun anOpenFlightShowsLocalTimeAndLapseAndSweepsTheRing() {
        // 95 minutes and 5 seconds ago gives a lapse of T+01:35 and puts the clock 35 minutes into
        // the hour: 35 / 60 · 360 = 210°, where the ring's sweep ends.
        val takeoff = System.currentTimeMillis() - 95 * 60_000L - 5_000
        val open = """{"takeoff":$takeoff}"""
        val landed = """{"takeoff":$takeoff,"landing":${System.currentTimeMillis()}}"""
        record(open)
        val phone = Phone()
        val engine = Phone.engine(phone)
        idle(3000)
        // Copied because the phone's bitmap is drawn over by later frames.
        val aloft = phone.bitmap.copy(phone.bitmap.config!!, false)
        record(landed)
        idle(3000)
        // 35 minutes into the hour, the ring sweeps from the top clockwise to 210°, and a landing
        // takes it away.
        for (d in 20..190 step 10) assertTrue("$d°", ringDiffers(aloft, phone, d))
        // Both ranges stay clear of the sweep's ends at 0° and 210°.
        for (d in 230..340 step 10) assertFalse("$d°", ringDiffers(aloft, phone, d))

        // The figures show with the labels, on a touch.
        record(open)
        touch(engine)
        val local = SimpleDateFormat("HH:mm", Locale.UK).apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(Date(System.currentTimeMillis()))
        assertTrue(phone.texts.toString(), local in phone.texts)
        assertTrue(phone.texts.toString(), "T+01:35" in phone.texts)
        record(landed)
        touch(engine)
        assertFalse(phone.texts.toString(), phone.texts.any { it.startsWith("T+") })
    }

    /**
     * A finger down at (10, 10) is enough to show the labels; the 1.5 s idle lets frames with them
     * be drawn.
     */
    private fun touch(engine: WallpaperService.Engine) {
        val t = SystemClock.uptimeMillis()
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(1500)
    }

    /** Whether the clock's ring (radius DR + 10 = 282 design units) at [deg] differs clearly between [a] and the phone's frame. */
    private fun ringDiffers(a: android.graphics.Bitmap, phone: Phone, deg: Int): Boolean {
        // Design units span 1000 across the shorter side, so 282 units is 282 · s pixels from the
        // centre.
        val s = minOf(phone.w, phone.h) / 1000.0
        val r = Math.toRadians(deg.toDouble())
        // 0° is straight up and angles grow clockwise: at 90°, x is the centre plus 282 · s and y
        // is the centre.
        val x = (phone.w / 2.0 + 282 * s * Math.sin(r)).toInt(); val y = (phone.h / 2.0 - 282 * s * Math.cos(r)).toInt()
        // Shifts of 0, 8 and 16 take the blue, green and red bytes; a gap above 24 in any one
        // counts.
        fun far(p: Int, q: Int) = (0..16 step 8).any { abs((p shr it and 255) - (q shr it and 255)) > 24 }
        // Looks up to 3 pixels along each axis around the point, so a ring drawn slightly off
        // radius is still found.
        return (-3..3).any { k -> far(a.getPixel(x + k, y), phone.bitmap.getPixel(x + k, y)) || far(a.getPixel(x, y + k), phone.bitmap.getPixel(x, y + k)) }
    }
}
