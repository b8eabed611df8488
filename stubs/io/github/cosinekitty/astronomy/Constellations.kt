// Stand-in for the Astronomy Engine library (io.github.cosinekitty.astronomy), which no reachable
// registry serves: the constellation lookup, from the IAU boundaries shipped beside it as CSV.
package io.github.cosinekitty.astronomy

/** B1875.0 in Julian centuries from J2000. */
private const val B1875 = (2405889.258550475 - 2451545.0) / 36525

private fun rows(file: String): List<List<String>> =
    ConstellationInfo::class.java.getResourceAsStream(file)!!.bufferedReader().readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(',') }

private val NAMES by lazy { rows("constellation-names.csv").associate { it[0] to it[1] } }

/** Boundary strips in search order: abbreviation, ra_lo, ra_hi (hours), dec_lo (degrees). */
private val BOUNDS by lazy { rows("constellation-bounds-b1875.csv").map { Bound(it[0], it[1].toDouble(), it[2].toDouble(), it[3].toDouble()) } }

private class Bound(val symbol: String, val raLo: Double, val raHi: Double, val decLo: Double)

/** The constellation holding a J2000 direction (ra hours, dec degrees). */
fun constellation(ra: Double, dec: Double): ConstellationInfo {
    val time = Time.fromMillisecondsSince1970(0)
    val b = precession(B1875).rotate(Spherical(dec, ra * 15, 1.0).toVector(time)).toEquatorial()
    val hit = BOUNDS.first { b.dec >= it.decLo && it.raLo <= b.ra && b.ra < it.raHi }
    return ConstellationInfo(hit.symbol, NAMES.getValue(hit.symbol))
}
