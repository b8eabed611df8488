/*
 * Checks the zodiac and house code at Paris (48.85° N, 2.35° E) against fixed reference numbers.
 * One test reads the constellation spans from Zodiac.zSegs. Another drives a Scene through two
 * chart settings, running lay again after each, and reads back the signs, houses and ring. A third
 * checks Houses.ascendant, Houses.placidus and Zodiac.lonOf.
 */
package com.pelvilor.windshield.glass

import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Zodiac and houses at Paris, against independently computed boundaries, ascendant and cusps. */
@RunWith(RobolectricTestRunner::class)
class ZodiacTest {
    /**
     * The one instant that the first two tests share.
     */
    private val june = Instant.parse("2025-06-21T12:00:00Z").toEpochMilli()

    @Test fun constellationSpansRunFromAriesThroughOphiuchus() {
        val segs = Zodiac.zSegs(june, "con")
        assertEquals(13, segs.size)
        // Ophiuchus, k 12, comes between k 7 and k 8, so it sits at index 8.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 7, 12, 8, 9, 10, 11), segs.map { it.k })
        assertEquals("Ophiuchus", segs[8].name)
        val from = doubleArrayOf(29.042, 53.772, 90.496, 118.344, 138.395, 174.207, 218.165, 241.417, 247.993, 266.593, 300.012, 327.844, 352.006)
        assertArrayEquals(from, segs.map { it.from }.toDoubleArray(), 0.1)
        // The widths add up to a full turn, so the spans cover the circle with no gap or overlap.
        assertEquals(360.0, segs.sumOf { it.w }, 1e-9)
    }

    /** The chart as the glass lays it, on the dome with houses and as a flat ring. */
    @Test fun chartLaysSignsAndHousesOnDomeAndRing() {
        val sc = Scene(48.85, 2.35)
        // A lambda, so the same lay can run again after each chart call changes the settings.
        val lay = { sc.zodiac.lay(sc.glass.proj(), sc.DR, 13.0, 11.0, emptyList(), emptyList(), emptyList(), june, true) }
        sc.chart(true, "con", "true", "plac")
        assertTrue(sc.zodiac.at(june, sc.lat, sc.lon) && sc.zodiac.hoop)
        lay()
        assertEquals(13, sc.zodiac.signs.size)
        assertEquals((1..12).toList(), sc.zodiac.houses.map { it.n })
        sc.chart(true, "sid", "trad", "plac")
        assertTrue(sc.zodiac.at(june, sc.lat, sc.lon) && sc.zodiac.flat)
        lay()
        assertEquals(12, sc.zodiac.signs.size)
        assertEquals(12, sc.zodiac.houses.size)
        assertEquals(Sky.PL.size, sc.zodiac.ringAt.size)
        // Under these settings the first sign starts at Zodiac.ayan for the same instant.
        assertEquals(Zodiac.ayan(june), sc.zodiac.sg[0].from, 1e-9)
    }

    @Test fun ascendantAndPlacidusCusps() {
        val t = Instant.parse("2025-06-21T20:00:00Z").toEpochMilli()
        assertEquals(272.681, Houses.ascendant(t, 48.85, 2.35), 0.05)
        val c = Houses.placidus(t, 48.85, 2.35)!!
        // Cusps seven to twelve are cusps one to six plus 180°, for example 272.681 + 180 − 360 =
        // 92.681, and the first cusp equals the ascendant.
        val want = doubleArrayOf(272.681, 317.862, 3.417, 34.895, 56.953, 74.950, 92.681, 137.862, 183.417, 214.895, 236.953, 254.950)
        assertArrayEquals(want, c, 0.05)
        assertNull(Houses.placidus(t, 70.0, 2.35))
        // tropical: the Sun at the June solstice (02:42 UT)
        assertEquals(90.0, Zodiac.lonOf("Sun", Instant.parse("2025-06-21T02:42:00Z").toEpochMilli()), 0.02)
    }
}
