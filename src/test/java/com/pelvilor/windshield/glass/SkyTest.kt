package com.pelvilor.windshield.glass

import java.time.Instant
import kotlin.math.asin
import kotlin.math.atan2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native glass's sky at Paris, against an independent almanac (reference values to 0.01°). */
@RunWith(RobolectricTestRunner::class)
class SkyTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    private fun sky(iso: String) = Scene(48.85, 2.35).sky(ms(iso), 1.0, 40.0)!!
    private fun alt(v: DoubleArray) = Math.toDegrees(asin(v[2]))
    private fun az(v: DoubleArray) = (Math.toDegrees(atan2(v[0], v[1])) + 360) % 360

    @Test fun sunHighAtLocalNoonAndDownAtMidnight() {
        val noon = sky("2025-06-21T11:52:00Z")
        assertEquals(64.59, noon.sunAlt, 0.1)
        assertEquals(179.76, az(noon.v[0]), 0.3)
        assertTrue(sky("2025-06-21T23:52:00Z").sunAlt < -15)
    }

    /** The Moon's place needs its parallax (~0.9° here); the bodies' art needs their rotation axes. */
    @Test fun bodiesStandWhereTheAlmanacPutsThem() {
        val s = sky("2025-03-14T22:00:00Z")
        // Moon, Mars, Jupiter: altitude, azimuth
        for ((i, want) in listOf(1 to doubleArrayOf(30.514, 136.411), 4 to doubleArrayOf(54.487, 240.669), 5 to doubleArrayOf(27.632, 272.666))) {
            assertEquals(Sky.PL[i].first, want[0], alt(s.v[i]), 0.15)
            assertEquals(Sky.PL[i].first, want[1], az(s.v[i]), 0.2)
        }
        // disc and lit part, plus surface detail laid out on the body's own axis (Moon, Jupiter, Saturn)
        for (i in listOf(1, 5, 6)) assertTrue(Sky.PL[i].first, s.fr[i].ops.size > 4)
    }
}
