/*
 * Computes the ascendant, the twelve Placidus house cusps, the house that holds a given longitude,
 * and the horizon coordinates of an ecliptic point. All values are in degrees, taken from Unix
 * milliseconds plus a latitude and an east-positive longitude. Each method derives the obliquity
 * from Julian centuries, and the local sidereal angle from Astronomy Engine's sidereal time plus
 * longitude. placidus sets the four angles directly, iterates the four intermediate cusps and
 * fills the other four as their opposites; houseOf reads a cusp array laid out that way.
 */
package com.pelvilor.windshield.glass

import io.github.cosinekitty.astronomy.Astronomy
import io.github.cosinekitty.astronomy.Time
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

// Ascendant, Placidus house cusps and horizon coordinates, in degrees.
object Houses {
    fun ascendant(ms: Long, lat: Double, lon: Double): Double {
        // Obliquity falls linearly with centuries from J2000, starting near 23.44 degrees.
        val eps = (23.4392911 - 0.0130042 * julianCentury(ms)) * RAD
        // Right ascension of the midheaven: sidereal hours times 15 plus east longitude.
        val ra = normalizeDegrees(siderealTime(ms) * 15.0 + lon) * RAD
        return normalizeDegrees(
            atan2(cos(ra), -(sin(ra) * cos(eps) + tan(lat * RAD) * sin(eps))) / RAD
        )
    }

    fun placidus(ms: Long, lat: Double, lon: Double): DoubleArray? {
        val epsDeg = 23.4392911 - 0.0130042 * julianCentury(ms)
        val eps = epsDeg * RAD
        // Placidus fails at |lat| ≥ 90 − ε (about 66.56°), and for non-finite input.
        if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN() || abs(lat) >= 90.0 - epsDeg) return null
        val ramc = normalizeDegrees(siderealTime(ms) * 15.0 + lon)
        val tl = tan(lat * RAD)
        val asc = ascendant(ms, lat, lon)
        val mc = placidusOnEcl(eps, ramc)
        val houses = DoubleArray(12)
        houses[0] = asc
        houses[1] = placidusCusp(ramc, tl, eps, 2.0 / 3.0, false)
        houses[2] = placidusCusp(ramc, tl, eps, 1.0 / 3.0, false)
        houses[3] = normalizeDegrees(mc + 180.0)
        // Cusps 5, 6, 8 and 9 hold 0 until the computed cusps pass the NaN check. They then become
        // the opposites of cusps 11, 12, 2 and 3.
        houses[4] = 0.0
        houses[5] = 0.0
        houses[6] = normalizeDegrees(asc + 180.0)
        houses[7] = 0.0
        houses[8] = 0.0
        houses[9] = mc
        houses[10] = placidusCusp(ramc, tl, eps, 1.0 / 3.0, true)
        houses[11] = placidusCusp(ramc, tl, eps, 2.0 / 3.0, true)
        if (houses.any { it.isInfinite() || it.isNaN() }) return null
        houses[4] = normalizeDegrees(houses[10] + 180.0)
        houses[5] = normalizeDegrees(houses[11] + 180.0)
        houses[7] = normalizeDegrees(houses[1] + 180.0)
        houses[8] = normalizeDegrees(houses[2] + 180.0)
        return houses
    }

    // Ecliptic longitude whose right ascension is ra (both in degrees).
    private fun placidusOnEcl(eps: Double, ra: Double): Double {
        val r = ra * RAD
        // Solves tan λ = tan α / cos ε for a point on the ecliptic, with atan2 keeping the
        // quadrant.
        return normalizeDegrees(atan2(sin(r), cos(r) * cos(eps)) / RAD)
    }

    // Iterative Placidus cusp. frac = 1/3 or 2/3; upper = the 11th/12th side.
    // Repeats, at most 60 times, until the longitude moves less than 1e-7 degrees.
    // Where the semi-arc has no solution it gives NaN.
    private fun placidusCusp(ramc: Double, tanLat: Double, eps: Double, frac: Double, upper: Boolean): Double {
        // The starting guess lies frac of a quadrant from the RAMC, on the 11th/12th side or the
        // 2nd/3rd side.
        var ecl = placidusOnEcl(eps, (if (upper) 90.0 * frac else 180.0 - 90.0 * frac) + ramc)
        repeat(60) {
            // Declination from sin(dec) = sin(eps) * sin(ecl).
            val s = sin(eps) * sin(ecl * RAD)
            // tan(dec)·tan(lat) feeds the ascensional difference; beyond ±1 the point never rises
            // or sets.
            val arg = tan(asin(s)) * tanLat
            if (abs(arg) > 1.0) return Double.NaN
            val arc = asin(arg) / RAD
            val fla = if (upper) 90.0 + arc else 90.0 - arc
            // The cusp's right ascension lies frac of the semi-arc from the meridian.
            val ra = if (upper) ramc + frac * fla else ramc + 180.0 - frac * fla
            val next = placidusOnEcl(eps, ra)
            // Signed change wrapped into -180..180: a next of 359.9 and an ecl of 0.1 give -0.2
            // rather than 359.8.
            val d = (next - ecl + 540) % 360 - 180
            ecl = next
            if (abs(d) < 1e-7) return ecl
        }
        // Without convergence, the last estimate is returned as it stands.
        return ecl
    }

    fun houseOf(lon: Double, c: DoubleArray): Int {
        for (h in 0 until 12) {
            // House h+1 holds lon when lon's offset past cusp h is smaller than that house's
            // width. For example, cusps 10 and 40 put lon 25 in house 1, since 15 < 30.
            if (normalizeDegrees(lon - c[h]) < normalizeDegrees(c[(h + 1) % 12] - c[h])) return h + 1
        }
        // Reached only when no interval matches, such as with NaN cusps.
        return 1
    }

    // Horizon coordinates (azimuth & altitude, degrees) of an ecliptic point.
    fun eclHor(lonDeg: Double, latDeg: Double, ms: Long, lat: Double, lon: Double): DoubleArray {
        val eps = (23.4392911 - 0.0130042 * julianCentury(ms)) * RAD
        val lst = (siderealTime(ms) * 15.0 + lon) * RAD
        val lmb = lonDeg * RAD
        val bet = latDeg * RAD
        val phi = lat * RAD
        val x = cos(bet) * cos(lmb)
        val y = cos(bet) * sin(lmb) * cos(eps) - sin(bet) * sin(eps)
        val z = cos(bet) * sin(lmb) * sin(eps) + sin(bet) * cos(eps)
        val ra = atan2(y, x)
        // coerceIn stops rounding just past ±1 from making asin return NaN.
        val dec = asin(z.coerceIn(-1.0, 1.0))
        val ha = lst - ra
        // Azimuth counts from north through east and is wrapped to 0..360 on return.
        val az = atan2(-cos(dec) * sin(ha),
            sin(dec) * cos(phi) - cos(dec) * cos(ha) * sin(phi)) / RAD
        val alt = asin(
            (sin(dec) * sin(phi) + cos(dec) * cos(phi) * cos(ha)).coerceIn(-1.0, 1.0)) / RAD
        return doubleArrayOf(normalizeDegrees(az), alt)
    }

    // Sidereal time from Astronomy Engine; times 15 gives degrees.
    private fun siderealTime(ms: Long): Double =
        Astronomy.siderealTime(Time.fromMillisecondsSince1970(ms))

    // Julian centuries since J2000.
    private fun julianCentury(ms: Long): Double =
        (ms / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0

    /**
     * Kotlin's % keeps the dividend's sign, so -30 becomes 330 by adding 360.
     */
    private fun normalizeDegrees(x: Double): Double {
        val r = x % 360.0
        return if (r < 0) r + 360.0 else r
    }
}
