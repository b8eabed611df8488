package com.pelvilor.windshield.glass

import android.os.Looper
import android.provider.Settings
import com.pelvilor.windshield.Phone
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The glass's small parts (issue 8) through their callers: Zodiac's fades, the saved tilt, declination, the flight strip. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlightTest {
    private val c = RuntimeEnvironment.getApplication()

    @Test fun zodiacLabelsFadeWhileTheyMove() {
        val z = Zodiac(); val ms = Zodiac.ZO_MS
        val s = Zodiac.Sign(0, 0, "Aries", 0.0, 0.0, 1.0, 1f, false)
        assertEquals(1f, z.signAlpha(s, 0, false))              // first seen: at once
        s.op = 0f                                                // crowded out as it moves
        assertEquals(1f, z.signAlpha(s, 0, false))
        assertEquals(0.5f, z.signAlpha(s, ms / 2, false), 1e-6f) // on the glass's curve
        assertEquals(0.15625f, z.signAlpha(s, ms * 3 / 4, false), 1e-6f)   // the same target keeps the ease
        assertTrue(z.moving(ms * 3 / 4))
        s.op = 1f                                                // back again: from where it is
        assertEquals(0.15625f, z.signAlpha(s, ms * 3 / 4, false), 1e-6f)
        assertEquals(0.578125f, z.signAlpha(s, ms * 5 / 4, false), 1e-6f)
        assertEquals(1f, z.signAlpha(s, ms * 7 / 4, false))
        assertFalse(z.moving(ms * 7 / 4))
        s.op = 0f
        assertEquals(0f, z.signAlpha(s, ms * 2, true))            // a still frame jumps
        // A new mark fades in over MARK_MS; settle() ends the line fades.
        assertEquals(0f, z.markAlpha(3, 0, false))
        assertTrue(z.fading(Zodiac.MARK_MS / 2))
        z.settle()
        assertEquals(1f, z.markAlpha(3, 1, false)); assertFalse(z.fading(1))
    }

    @Test fun theEngineLeansTheGlassToTheSavedTilt() {
        // Calm: each engine settles at once, so two frames differ only by what they were given.
        Settings.Global.putFloat(c.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        fun frame(given: String): IntArray {
            Records.Bridge(c).put("fc.given.v1", given)
            val p = Phone(); Phone.engine(p)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return IntArray(p.w * p.h).also { p.bitmap.getPixels(it, 0, p.w, 0, 0, p.w, p.h) }
        }
        val flat = frame("{\"tilt\":0}")
        assertTrue(flat contentEquals frame("{\"tilt\":\"level\"}"))   // unreadable: no tilt
        assertFalse(flat contentEquals frame("{\"tilt\":60}"))
    }

    @Test fun aRealPlaceSetsTheDeclination() {
        val scene = Scene(null, null); val now = Instant.parse("2026-06-01T00:00:00Z").toEpochMilli()
        fun at(loc: String): Double {
            Records.Bridge(c).put(Records.keys()[0], "{\"loc\":$loc}")
            Held.place(scene, Held.record(Records.prefs(c)), now)
            return scene.glass.dec
        }
        assertTrue(at("{\"name\":\"Seattle\",\"lat\":47.6,\"lon\":-122.3}") in 13.0..18.0)    // east
        assertTrue(at("{\"name\":\"New York\",\"lat\":40.7,\"lon\":-74.0}") in -16.0..-10.0)  // west
        assertEquals(0.0, at("{}"), 0.0)
    }

    @Test fun theStripKeepsOneFlight() {
        val page = Records.Bridge(c); val s = Takeoff.SEEN_MS
        assertEquals("{}", page.flight())
        Flight.seen(c, 100, 1_000); Flight.seen(c, 100, 1_000 + s - 1); Flight.seen(c, 100, 1_000 + s)
        Flight.ended(c, 100, 5_000)                               // no song open: nothing
        var o = JSONObject(page.flight())
        assertEquals(100L, o.getLong("flight")); assertEquals(1_000L, o.getLong("first"))
        assertEquals(1_000L + s, o.getLong("last")); assertEquals(0, o.getJSONArray("songs").length())
        Flight.played(c, 200, 2, 9_000)                           // a new flight: a new strip
        o = JSONObject(page.flight())
        assertEquals(200L, o.getLong("flight")); assertFalse(o.has("first"))
        val song = o.getJSONArray("songs").getJSONObject(0)
        assertEquals("b", song.getString("song")); assertFalse(song.has("end"))
        Flight.ended(c, 100, 9_500)                               // the old flight's end goes nowhere
        assertFalse(JSONObject(page.flight()).getJSONArray("songs").getJSONObject(0).has("end"))
    }
}
