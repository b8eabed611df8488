package com.pelvilor.windshield.glass

import android.hardware.GeomagneticField

/** The World Magnetic Model, as the platform holds it. */
object Wmm {
    /** Magnetic declination in degrees east of true north, at sea level. */
    fun declination(lat: Double, lon: Double, ms: Long): Double =
        GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, ms).declination.toDouble()
}
