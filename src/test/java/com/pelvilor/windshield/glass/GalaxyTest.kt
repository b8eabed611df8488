package com.pelvilor.windshield.glass

import android.graphics.Bitmap
import android.graphics.Canvas
import io.github.cosinekitty.astronomy.Astronomy
import io.github.cosinekitty.astronomy.Observer
import io.github.cosinekitty.astronomy.Refraction
import io.github.cosinekitty.astronomy.Time
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The galactic layer as the glass draws it and a tap naming a galaxy. */
@RunWith(RobolectricTestRunner::class)
class GalaxyTest {
    // Paris, 2024-11-15 17:00 UTC: Andromeda stands about 49° up in the east
    private val lat = 48.85
    private val lon = 2.35
    private val t = 1731690000000L

    /** One frame on a 1000-pixel square, so screen and chart units agree. */
    private fun frame(sc: Scene) =
        Picture.draw(Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)), 1000, 1000, Picture.Frame(t, 1f, null, sc))

    /** Andromeda's catalogue place turned into the glass's sky by the library's own horizon. */
    private fun andromeda(sc: Scene): DoubleArray {
        val h = Astronomy.horizon(Time.fromMillisecondsSince1970(t), Observer(lat, lon, 0.0), 10.6846 / 15, 41.2692, Refraction.None)
        return sc.glass.proj().at(Sky.skyVec(h.azimuth, h.altitude), sc.DR)
    }

    @Test fun tapOnAndromedaNamesIt() {
        val sc = Scene(lat, lon)
        frame(sc)
        val p = andromeda(sc)
        assertTrue(p[2] > 0)
        // 4 pixels per unit: the tap must fall within 5.5 units of the drawn outline
        assertFalse(sc.bodyName(1000 - p[0], 1000 - p[1], 4.0, t))
        assertEquals(-1, sc.igNamed(t))
        assertTrue(sc.bodyName(p[0], p[1], 4.0, t))
        assertEquals("Andromeda", Galaxy.NGX[sc.igNamed(t)].name)
    }

    @Test fun withoutPlaceNothingIsOn() {
        val sc = Scene(lat, lon)
        frame(sc)
        assertTrue((Labels.GC..Labels.AP).all { sc.labels.marks[it].on })
        val p = andromeda(sc)
        sc.place(null, null, t)
        frame(sc)
        assertTrue((Labels.GC..Labels.AP).none { sc.labels.marks[it].on })
        assertFalse(sc.bodyName(p[0], p[1], 4.0, t))
    }
}
