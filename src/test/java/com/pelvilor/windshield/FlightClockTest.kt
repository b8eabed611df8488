package com.pelvilor.windshield

import android.os.Looper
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

/** J7: the flight clock on the native glass while a flight is open. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlightClockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = Records.Bridge(app)
    private val zone = "Asia/Kolkata"

    private fun record(session: String) = page.put(Records.keys()[0],
        """{"loc":{"name":"Delhi","lat":28.6,"lon":77.2,"tz":"$zone"},"session":$session}""")

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun anOpenFlightShowsLocalTimeAndLapseAndSweepsTheRing() {
        val takeoff = System.currentTimeMillis() - 95 * 60_000L - 5_000
        record("""{"takeoff":$takeoff}""")
        val phone = Phone()
        Phone.engine(phone)
        idle(3000)
        val local = SimpleDateFormat("HH:mm", Locale.UK).apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(Date(System.currentTimeMillis()))
        assertTrue(phone.texts.toString(), local in phone.texts)
        assertTrue(phone.texts.toString(), "T+01:35" in phone.texts)
        // 35 minutes into the hour: the ring stands at 210° clockwise from the top, and nothing past it.
        val ring = ringLit(phone)
        assertTrue(ring[200]); assertFalse(ring[240])

        record("""{"takeoff":$takeoff,"landing":${System.currentTimeMillis()}}""")
        idle(3000)
        assertFalse(phone.texts.toString(), phone.texts.any { it.startsWith("T+") })
        assertFalse(ringLit(phone)[200])
    }

    /** Whether the clock's ring (radius DR + 10 = 282 design units) is lit at each whole degree. */
    private fun ringLit(phone: Phone): BooleanArray {
        val s = minOf(phone.w, phone.h) / 1000.0
        val ground = phone.bitmap.getPixel(5, 5)
        return BooleanArray(360) { d ->
            val a = Math.toRadians(d.toDouble())
            val x = phone.w / 2.0 + 282 * s * Math.sin(a); val y = phone.h / 2.0 - 282 * s * Math.cos(a)
            (-2..2).any { k -> phone.bitmap.getPixel(x.toInt() + k, y.toInt()) != ground } ||
                (-2..2).any { k -> phone.bitmap.getPixel(x.toInt(), y.toInt() + k) != ground }
        }
    }
}
