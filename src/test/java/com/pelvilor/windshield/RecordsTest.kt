/*
 * Drives the FCWN bridge that Web.make attaches and checks what each put reaches. A put under the
 * first listed key updates the engine's scene (place and clock) and the static Picture ground. A
 * later record that lacks a field clears what an earlier one set. The bridge stores only listed
 * keys whose values are at most Records.MAX characters long. It stamps Records.at only when the
 * stored value actually changes, so the tests move the Robolectric clock between puts to tell a
 * new stamp from an old one.
 */
package com.pelvilor.windshield

import android.service.wallpaper.WallpaperService
import com.pelvilor.windshield.glass.Picture
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Scene
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** What the page puts through its bridge reaches the records and the glass. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pelvilor.windshield"]) // so the records are dated on the test's clock
class RecordsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The one listed key these tests write; any key outside Records.keys() is dropped by the
     * bridge.
     */
    private val key = Records.keys()[0]

    /**
     * GROUND and satin are static, so a "blue" put in one test would otherwise carry over into the
     * next.
     */
    @After fun ground() { Picture.GROUND = Picture.NIGHT; Picture.satin = false }

    /** `FCWN` as the page sees it. */
    private fun page() = shadowOf(Web.make(app, false)).getJavascriptInterface("FCWN") as Records.Bridge

    private fun Any.field(n: String): Any = javaClass.getDeclaredField(n).apply { isAccessible = true }.get(this)!!
    /** The glass's scene, with the wallpaper behind the app where the page is edited. */
    private fun scene(e: WallpaperService.Engine): Scene {
        e.onVisibilityChanged(false)
        // Both hops go by reflection, from the engine's nat field to its scene field, and both
        // must be non-null because field() asserts with !!.
        return e.field("nat").field("scene") as Scene
    }

    @Test fun pagesRecordReachesTheGlass() {
        val scene = scene(Phone.engine())
        page().put(key, """{"loc":{"name":"Oslo","lat":59.91,"lon":10.75,"tz":"Europe/Oslo"},""" +
            """"session":{"takeoff":1700000000000},"blue":true}""")
        assertEquals(59.91, scene.lat!!, 0.0)
        assertEquals(10.75, scene.lon!!, 0.0)
        assertEquals(1700000000000L, scene.clock.takeoff)
        assertEquals(TimeZone.getTimeZone("Europe/Oslo"), scene.clock.tz)
        // The "blue":true flag switches the shared ground to BLUE, outside any one scene.
        assertEquals(Picture.BLUE, Picture.GROUND)
    }

    @Test fun glassLetsGoOfWhatTheRecordNoLongerHolds() {
        val scene = scene(Phone.engine())
        val fcwn = page()
        fcwn.put(key, """{"loc":{"lat":59.91,"lon":10.75},"session":{"takeoff":1700000000000},"blue":true}""")
        fcwn.put(key, """{"loc":{"lat":59.91,"lon":10.75},"session":{"takeoff":1700000000000,"landing":1700003600000}}""")
        // The second record adds a landing and drops "blue", so the clock's takeoff goes back to
        // null and the ground goes back to NIGHT.
        assertNull(scene.clock.takeoff)
        assertEquals(Picture.NIGHT, Picture.GROUND)
        // This record gives no usable place, so the latitude that was set before is cleared rather
        // than kept.
        fcwn.put(key, """{"loc":{"lat":59.91}""")
        assertNull(scene.lat)
    }

    @Test fun bridgeKeepsListedKeysAndSizesAndDatesOnlyChanges() {
        val p = Records.prefs(app)
        val fcwn = page()
        fcwn.put("fc-other-v1", "{}")
        // An unlisted key and a null key are both ignored: nothing is stored and the stamp stays
        // at 0.
        fcwn.put(null, "{}")
        assertFalse(p.contains("fc-other-v1"))
        assertEquals(0L, Records.at(app))

        // A value of exactly MAX characters is accepted and gives the first stamp.
        fcwn.put(key, "x".repeat(Records.MAX))
        val at = Records.at(app)
        assertTrue(at > 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // MAX + 1 characters is refused. Putting the same MAX-long value again is not a change, so
        // the stamp stays the same even though the clock moved a second.
        fcwn.put(key, "y".repeat(Records.MAX + 1))
        fcwn.put(key, "x".repeat(Records.MAX))
        assertEquals("x".repeat(Records.MAX), p.getString(key, null))
        assertEquals(at, Records.at(app))

        // An empty value deletes the key, and because that is a change, it gets a newer stamp.
        fcwn.put(key, "")
        assertFalse(p.contains(key))
        val gone = Records.at(app)
        assertTrue(gone > at)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // A null value for a key that is already gone changes nothing, so the stamp does not move.
        fcwn.put(key, null)
        assertEquals(gone, Records.at(app))
    }
}
