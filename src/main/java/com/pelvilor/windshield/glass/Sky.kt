/*
 * Builds per-instant sky data and vector icon art for the Sun, Moon and planets. at() asks the
 * astronomy library for each body's topocentric azimuth and altitude, turns that into an
 * east-north-up unit vector with skyVec, and passes it to bodyIcon. bodyIcon builds a screen frame
 * perpendicular to the view direction and draws a phase shape turned toward the Sun. It then adds
 * polar caps, spots, bands, Jupiter's red spot and rings as sphere outlines, all projected by one
 * shared xy lambda. Most details are gated by isVisible against the pixels-per-unit passed in, so
 * small icons carry fewer ops; the geometry helpers work on plain 3-element DoubleArrays.
 */
package com.pelvilor.windshield.glass

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF

import io.github.cosinekitty.astronomy.Aberration
import io.github.cosinekitty.astronomy.Astronomy
import io.github.cosinekitty.astronomy.Body
import io.github.cosinekitty.astronomy.EquatorEpoch
import io.github.cosinekitty.astronomy.Observer
import io.github.cosinekitty.astronomy.Refraction
import io.github.cosinekitty.astronomy.RotationMatrix
import io.github.cosinekitty.astronomy.Time
import io.github.cosinekitty.astronomy.Vector

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Sky-object construction: real body positions via cosinekitty/astronomy and their icon art.
 */
object Sky {

    /**
     * BR_MAX equals 15 × BR_MIN, the size bodSize gives the Sun.
     */
    const val BR_MIN = 2.4
    const val BR_MAX = 36.0
    /**
     * isVisible keeps a detail only when size × ppu × opacity reaches this value, so a 2-unit
     * feature at full opacity needs ppu of at least 0.625.
     */
    const val DET_MIN = 1.25

    // Great Red Spot: System II longitude at GRS_AT, drifting GRS_PER_MONTH degrees per month
    private const val GRS_AT = 1780272000000L
    /**
     * Centre latitude of the red-spot ellipse drawn in bodyIcon; the longitude terms are
     * subtracted from jupCM2 there.
     */
    private const val GRS_LAT = -22.0
    private const val GRS_LON = 91.0
    private const val GRS_PER_MONTH = 1.75

    // glyphs per tracked body (Sun first)
    val PL = arrayOf("Sun" to "☉", "Moon" to "☽", "Mercury" to "☿", "Venus" to "♀", "Mars" to "♂", "Jupiter" to "♃", "Saturn" to "♄", "Uranus" to "♅", "Neptune" to "♆", "Pluto" to "♇")

    /**
     * Keys must match the names in PL; getValue throws NoSuchElementException for any other name.
     */
    private val BODY = mapOf(
        "Sun" to Body.Sun, "Moon" to Body.Moon, "Mercury" to Body.Mercury, "Venus" to Body.Venus,
        "Mars" to Body.Mars, "Jupiter" to Body.Jupiter, "Saturn" to Body.Saturn,
        "Uranus" to Body.Uranus, "Neptune" to Body.Neptune, "Pluto" to Body.Pluto,
    )

    /**
     * Only ratios of these sizes are used (to Pluto, Neptune and Venus), so the unit cancels out.
     */
    val BOD_KM = mapOf(
        "Sun" to 1_392_700.0, "Moon" to 3474.8, "Mercury" to 4879.4, "Venus" to 12103.6,
        "Mars" to 6779.0, "Jupiter" to 139820.0, "Saturn" to 116460.0,
        "Uranus" to 50724.0, "Neptune" to 49244.0, "Pluto" to 2376.6,
    )

    private val PLUTO = BOD_KM.getValue("Pluto")

    // power-law body size: Pluto is BR_MIN, the Sun 15 times that
    val BR_POW = ln(15.0) / ln(BOD_KM.getValue("Sun") / PLUTO)

    /**
     * shade is the opacity of the lit overlay for small bodies; scale = true sends a body down the
     * gas-giant branch of bodyIcon.
     */
    private class BodyRadius(val radius: Double, val shade: Double = 1.0, val scale: Boolean = false)

    fun body(name: String): Body = BODY.getValue(name)

    /**
     * Power law anchored at Pluto. BR_POW ≈ ln 15 / ln 586 ≈ 0.425, so Jupiter gives (58.8)^0.425
     * × 2.4 ≈ 13.6 and the Sun gives 36.
     */
    fun bodSize(km: Double) = (km / PLUTO).pow(BR_POW) * BR_MIN

    /**
     * Sun: plain radius. Bodies smaller than Neptune (Pluto, Moon, Mercury, Mars, Venus) get a
     * shade that grows with size. Neptune and larger get scale = true.
     */
    private fun bodyRadius(name: String, k: Double): BodyRadius {
        val km = BOD_KM.getValue(name)
        val base = bodSize(km)
        if (name == "Sun") return BodyRadius(base * k)
        if (km < BOD_KM.getValue("Neptune")) {
            // Log position between Pluto and Venus: Pluto gives u = 0 and shade 0.55, Venus gives
            // u = 1 and shade 0.95.
            val u = min(1.0, ln(km / PLUTO) / ln(BOD_KM.getValue("Venus") / PLUTO))
            return BodyRadius(base * k, 0.55 + u * 0.4, false)
        }
        return BodyRadius(base * k, 1.0, true)
    }

    /**
     * Azimuth is measured from north toward east. az = 90, alt = 0 gives (1, 0, 0), due east; alt
     * = 90 gives (0, 0, 1).
     */
    fun skyVec(az: Double, alt: Double): DoubleArray {
        val a = az * RAD; val al = alt * RAD
        val c = cos(al)
        return doubleArrayOf(sin(a) * c, cos(a) * c, sin(al))
    }

    internal fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    internal fun cross(a: DoubleArray, b: DoubleArray) =
        doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - b[2] * a[0], a[0] * b[1] - a[1] * b[0])
    internal fun mix(a: DoubleArray, ka: Double, b: DoubleArray, kb: Double) =
        doubleArrayOf(a[0] * ka + b[0] * kb, a[1] * ka + b[1] * kb, a[2] * ka + b[2] * kb)
    /**
     * Returns null for near-zero vectors; callers supply their own fallback direction.
     */
    internal fun unit(a: DoubleArray): DoubleArray? {
        val l = sqrt(dot(a, a)); return if (l > 1e-9) doubleArrayOf(a[0] / l, a[1] / l, a[2] / l) else null
    }

    /**
     * Takes milliseconds since the Unix epoch (UTC).
     */
    private fun time(ms: Long) = Time.fromMillisecondsSince1970(ms)

    // equatorial J2000 vector -> horizontal (east, north, up)
    internal fun hor(matrix: RotationMatrix, a: DoubleArray, t: Time): DoubleArray {
        val h = matrix.rotate(Vector(a[0], a[1], a[2], t))
        // The library's horizontal frame has x north, y west and z up, so negating y yields east
        // and the axes are reordered to east, north, up.
        return doubleArrayOf(-h.y, h.x, h.z)
    }

    /** Observer-local body position (az/alt deg) at a UTC instant. */
    fun altAz(name: String, obs: Observer, t: Time): DoubleArray {
        val body = BODY.getValue(name)
        // Uses equator of date with aberration, and normal refraction, so low bodies appear lifted
        // by the atmosphere.
        val eq = Astronomy.equator(body, t, obs, EquatorEpoch.OfDate, Aberration.Corrected)
        val hor = Astronomy.horizon(t, obs, eq.ra, eq.dec, Refraction.Normal)
        return doubleArrayOf(hor.azimuth, hor.altitude)
    }

    /**
     * Observer at sea level. Vectors and icons keep PL order, and SkyAt also receives the Sun's
     * altitude.
     */
    fun at(ms: Long, lat: Double, lon: Double, k: Double, ppu: Double): SkyAt {
        val obs = Observer(lat, lon, 0.0)
        val t = time(ms)
        val sunAA = altAz("Sun", obs, t)
        val sunV = skyVec(sunAA[0], sunAA[1])
        val vecs = mutableListOf<DoubleArray>()
        val arts = mutableListOf<Art>()
        // Index 0 is the Sun, whose alt/az was already computed for sunV and is reused instead of
        // queried twice.
        PL.forEachIndexed { i, (name, _) ->
            val aa = if (i == 0) sunAA else altAz(name, obs, t)
            val v = skyVec(aa[0], aa[1])
            vecs += v
            arts += bodyIcon(name, v, sunV, ms, obs, k, ppu)
        }
        return SkyAt(ms, sunAA[1], vecs.toTypedArray(), arts.toTypedArray())
    }

    /**
     * Normalised linear blend, not a true slerp. For a = east, b = north and k = 0.5 it gives
     * (0.707, 0.707, 0). When the blend cancels, as with opposite vectors at k = 0.5, it returns
     * a.
     */
    fun lerpV(a: DoubleArray, b: DoubleArray, k: Double): DoubleArray {
        val n = unit(mix(a, 1 - k, b, k))
        return n ?: a
    }

    // ---- surface-band model ----
    private class Band(val lo: Double, val hi: Double, val ink: Ink, val opacity: Double, val hair: Double? = null, val gap: Double = 0.0)
    /**
     * lat/lon give the centre in degrees; hh and hw are the half-extents in latitude and longitude
     * that spotLoop traces.
     */
    private class Spot(val lat: Double, val lon: Double, val hh: Double, val hw: Double, val ink: Ink, val opacity: Double)
    private class Surf(val bands: List<Band> = emptyList(), val spots: List<Spot> = emptyList())

    private fun b(lo: Double, hi: Double, ink: Ink, opacity: Double, hair: Double? = null, gap: Double = 0.0) =
        Band(lo, hi, ink, opacity, hair, gap)

    /**
     * Band latitudes are in degrees. A band touching +90 or −90 is treated as a polar cap; the
     * rest are latitude stripes, drawn only on the gas-giant path.
     */
    private val SURF = mapOf(
        "Jupiter" to Surf(bands = listOf(
            b(7.0, 17.0, Ink.BB, 1.0), b(-20.0, -7.0, Ink.BB, 1.0),
            b(45.0, 90.0, Ink.BB2, 0.7), b(-90.0, -45.0, Ink.BB2, 0.7),
            b(24.0, 30.0, Ink.BB2, 0.8, hair = 27.0, gap = 0.16), b(-32.0, -27.0, Ink.BB2, 0.8, hair = -30.0, gap = 0.16),
            b(35.0, 39.0, Ink.BB2, 0.6), b(-41.0, -37.0, Ink.BB2, 0.6),
        )),
        "Saturn" to Surf(bands = listOf(
            b(62.0, 90.0, Ink.BB2, 0.7), b(-90.0, -62.0, Ink.BB2, 0.7),
            b(20.0, 32.0, Ink.BB2, 0.8), b(-32.0, -20.0, Ink.BB2, 0.8),
            b(-42.0, -38.0, Ink.BB2, 0.6),
        )),
        "Uranus" to Surf(bands = listOf(b(50.0, 90.0, Ink.BB2, 0.6))),
        "Mars" to Surf(bands = listOf(
            b(80.0, 90.0, Ink.BW, 1.0), b(-90.0, -85.0, Ink.BW, 1.0),
        ), spots = listOf(
            Spot(10.0, 70.0, 10.0, 8.0, Ink.BK, 0.8), Spot(45.0, 330.0, 10.0, 16.0, Ink.BK, 0.7),
            Spot(-5.0, 15.0, 5.0, 18.0, Ink.BK, 0.7), Spot(-22.0, 135.0, 8.0, 25.0, Ink.BK, 0.6),
            Spot(-25.0, 320.0, 8.0, 18.0, Ink.BK, 0.6),
        )),
        "Moon" to Surf(spots = listOf(
            Spot(33.0, -16.0, 18.0, 17.0, Ink.BK, 0.9), Spot(18.0, -57.0, 20.0, 16.0, Ink.BK, 0.9),
            Spot(28.0, 17.0, 10.0, 10.0, Ink.BK, 0.9), Spot(8.0, 31.0, 12.0, 11.0, Ink.BK, 0.9),
            Spot(17.0, 59.0, 8.0, 10.0, Ink.BK, 0.9), Spot(-8.0, 51.0, 13.0, 8.0, Ink.BK, 0.9),
            Spot(-21.0, -17.0, 10.0, 10.0, Ink.BK, 0.9), Spot(-15.0, 35.0, 5.0, 5.0, Ink.BK, 0.8),
            Spot(-24.0, -39.0, 5.0, 5.0, Ink.BK, 0.8), Spot(56.0, 0.0, 4.0, 30.0, Ink.BK, 0.8),
        )),
    )
    /**
     * Only these bodies query their rotation axis for the icon's up direction; all others use the
     * zenith.
     */
    private val POLED = setOf("Jupiter", "Saturn", "Uranus", "Neptune")

    /**
     * Snaps to steps of 1/40. For cssMin = 800 and dpr = 2: 0.8 × 1.15 × 40 = 36.8, which rounds
     * to 37, giving 0.925.
     */
    fun detPx(cssMin: Double, dpr: Double): Double {
        val scale = if (dpr >= 2.0) 1.15 else 1.0
        val n = 40.0
        return round(cssMin / 1000 * scale * n) / n
    }

    // ---- body rotation frame: pole in horizontal coordinates plus a lat/lon -> vector map ----
    private class Frame(val normal: DoubleArray, val at: (Double, Double) -> DoubleArray)

    private fun sinDeg(d: Double) = sin(d * RAD)
    private fun cosDeg(d: Double) = cos(d * RAD)

    /** Jupiter System II central-meridian longitude (deg). */
    fun jupCM2(ms: Long): Double {
        /**
         * Days since J2000.0: ms to days, plus the Julian date of the Unix epoch, plus a fixed
         * offset, minus 2,451,545.
         */
        val d = ms / 86_400_000.0 + 2_440_587.5 + 69.2 / 86400 - 2_451_545
        val jupV = 172.74 + 0.00111588 * d
        val earthM = 357.529 + 0.9856003 * d
        val jupM = 20.02 + 0.0830853 * d + 0.329 * sinDeg(jupV)
        val lon = 66.115 + 0.9025179 * d - 0.329 * sinDeg(jupV)
        val eqE = 1.915 * sinDeg(earthM) + 0.020 * sinDeg(2 * earthM)
        val eqJ = 5.555 * sinDeg(jupM) + 0.168 * sinDeg(2 * jupM)
        val lam = lon + eqE - eqJ
        val rE = 1.00014 - 0.01671 * cosDeg(earthM) - 0.00014 * cosDeg(2 * earthM)
        val rJ = 5.20872 - 0.25208 * cosDeg(jupM) - 0.00611 * cosDeg(2 * jupM)
        /**
         * Earth–Jupiter distance in AU by the law of cosines from the two radii and the
         * heliocentric longitude difference lam.
         */
        val dv = sqrt(rJ * rJ + rE * rE - 2 * rJ * rE * cosDeg(lam))
        val psi = asin(rE / dv * sinDeg(lam)) / RAD
        /**
         * dv / 173 is the light time in days, subtracted before applying the rotation rate, then
         * corrected by psi and the equation of centre.
         */
        val f = (d - dv / 173) * 870.1869088 + 187.23 + psi - eqJ
        return Glass.wrap(f)
    }

    private fun bodyFrame(name: String, ms: Long, obs: Observer): Frame {
        // light-time lag in ms
        val lagMs = if (name == "Moon") 0.0 else {
            // Distance in AU divided by 173.1446 AU/day gives light time in days, and × 8.64E7
            // converts it to ms. On any library failure the lag is zero.
            try {
                val gv = Astronomy.geoVector(BODY.getValue(name), time(ms), Aberration.Corrected)
                sqrt(gv.x * gv.x + gv.y * gv.y + gv.z * gv.z) / 173.1446 * 8.64E7
            } catch (e: Exception) {
                0.0
            }
        }
        // The orientation is taken at the light-emission time so the surface matches what is seen
        // now.
        val rot = Astronomy.rotationAxis(BODY.getValue(name), time(ms - lagMs.toLong()))
        val npj = doubleArrayOf(rot.north.x, rot.north.y, rot.north.z)
        val z = doubleArrayOf(0.0, 0.0, 1.0)
        // equ is the body's equator node along the J2000 equator. If the pole lies along z, unit
        // returns null and !! throws; bodyIcon catches this and drops surface detail.
        val equ = unit(cross(z, npj))!!
        val pm = cross(npj, equ)
        val t = time(ms)
        val rot2h = Astronomy.rotationEqjHor(t, obs)
        // All three frame axes are rotated to horizontal coordinates at the observation time, not
        // the lagged time.
        val nh = hor(rot2h, npj, t); val eq = hor(rot2h, equ, t); val pmv = hor(rot2h, pm, t)
        val spin = rot.spin
        return Frame(nh) { lat, lon ->
            val L = lat * RAD; val clat = cos(L)
            // Adding the spin angle makes body-fixed longitudes rotate with the body.
            val lonr = (spin + lon) * RAD
            val p1 = mix(eq, clat * cos(lonr), pmv, clat * sin(lonr))
            mix(p1, 1.0, nh, sin(L))
        }
    }

    // ---- render building ----
    private fun surfLoop(pts3: List<DoubleArray>, viewMinus: DoubleArray, xy: (DoubleArray) -> DoubleArray): Path {
        // Points on the far hemisphere (negative dot with the toward-observer vector) are shifted
        // along it and renormalised. This pins them to the limb, so outlines stay inside the disc
        // instead of folding back.
        val p = Path()
        pts3.forEachIndexed { i, v0 ->
            var v = v0
            val dn = dot(v, viewMinus)
            if (dn < 0) v = unit(mix(v, 1.0, viewMinus, -dn)) ?: v
            val s = xy(v)
            if (i == 0) p.moveTo(s[0].toFloat(), s[1].toFloat()) else p.lineTo(s[0].toFloat(), s[1].toFloat())
        }
        p.close()
        return p
    }

    // 48 points around a latitude circle, 7.5° apart
    private fun capLoop(lat0: Double, at: (Double, Double) -> DoubleArray) =
        (0 until 48).map { i ->
            at(lat0, i * 7.5)
        }

    /**
     * Traces a 20-point ellipse. Longitude half-width is divided by cos(lat), floored at 0.2, to
     * keep apparent width near the poles: at lat 60 with hw = 16 the spot spans ±32° of longitude.
     */
    private fun spotLoop(s: Spot, at: (Double, Double) -> DoubleArray): List<DoubleArray> {
        val N = 20
        val lonR = max(0.2, cos(s.lat * RAD))
        return (0 until N).map { j ->
            val a = j / 20.0 * 2 * PI
            val lat = s.lat + s.hh * sin(a)
            val lon = s.lon + s.hw * cos(a) / lonR
            at(lat, lon)
        }
    }

    /**
     * Builds a polyline from points already in screen units; close joins the last point back to
     * the first.
     */
    private fun line(pts: List<DoubleArray>, close: Boolean = false): Path {
        val p = Path()
        pts.forEachIndexed { i, s -> if (i == 0) p.moveTo(s[0].toFloat(), s[1].toFloat()) else p.lineTo(s[0].toFloat(), s[1].toFloat()) }
        if (close) p.close()
        return p
    }

    /**
     * Centred on the origin; icons are drawn in body-local coordinates.
     */
    private fun circle(r: Double) = Path().apply { addCircle(0f, 0f, r.toFloat(), Path.Direction.CW) }

    /**
     * g is the sunlit angle from 0 to 360. The outer arc is the right half of the disc, from top
     * to bottom. The terminator is a half-ellipse of half-width |cos g| × r returning to the top.
     * For g < 90 it bulges right, giving a crescent; for g > 90 it bulges left, giving a gibbous
     * shape; g = 180 gives a full disc. For g > 180 the shape is mirrored.
     */
    private fun moonPath(g: Double, r: Double, ang: Double): Path {
        val waxing = g <= 180
        val a = if (waxing) g else 360 - g
        val cw = cos(a * RAD)
        val m = if (waxing) 1f else -1f
        val rr = r.toFloat()
        val p = Path()
        p.moveTo(0f, -rr)
        p.arcTo(RectF(-rr, -rr, rr, rr), -90f, 180f, false)
        // At g = 90 the ellipse collapses, so a straight line to the top gives an exact half disc.
        val rx = (abs(cw) * r).toFloat()
        if (rx < 1e-3f) p.lineTo(0f, -rr)
        else p.arcTo(RectF(-rx, -rr, rx, rr), 90f, if (cw > 0) -180f else 180f, false)
        p.close()
        // The mirror is applied before the rotation, so ang always turns the lit side toward the
        // Sun.
        val mat = Matrix().apply { setScale(m, 1f); postRotate(ang.toFloat()) }
        p.transform(mat)
        return p
    }

    /**
     * ux is longitude 0, uy is longitude 90, and uz is the pole. scale sets the radius, so ring
     * radii in body radii can reuse the same function with lat 0.
     */
    internal fun pointAt(ux: DoubleArray, uy: DoubleArray, uz: DoubleArray, lat: Double, lon: Double, scale: Double = 1.0): DoubleArray {
        val L = lat * RAD; val cl = cos(L) * scale; val sl = sin(L) * scale
        val a = RAD * lon
        val p = mix(ux, cl * cos(a), uy, cl * sin(a))
        return mix(p, 1.0, uz, sl)
    }

    // half-width in longitude of the visible part of a latitude circle
    private fun seenAngle(poleDot: Double, lat: Double): Double {
        // Solves cos(lon) = −tan(lat)·poleDot/√(1−poleDot²) for the limb. For lat 45 and poleDot
        // 0.5, arg = −0.577, giving about 125°. Northern circles tilted toward the viewer show
        // more than half.
        val tanL = tan(lat * RAD)
        val sd = sqrt(1 - poleDot * poleDot)
        val arg = -tanL * poleDot / sd
        return when {
            // Clamped: the circle is entirely hidden (0) or entirely visible (180).
            arg >= 1 -> 0.0
            arg <= -1 -> 180.0
            else -> acos(arg) / RAD
        }
    }

    private fun arcPoints(
        poleDot: Double, xy: (DoubleArray) -> DoubleArray,
        ux: DoubleArray, uy: DoubleArray, uz: DoubleArray,
        lat: Double, posLon: Boolean = false,
    ): List<DoubleArray> {
        val seen = seenAngle(poleDot, lat)
        val sign = if (posLon) 1 else -1
        // 13 points from −seen to +seen, or the reverse when posLon is set. The lo arc followed by
        // the reversed hi arc therefore forms one closed band outline.
        return (0..12).map { i -> val lon = sign * seen * (1 - i / 6.0); xy(pointAt(ux, uy, uz, lat, lon)) }
    }

    // equatorial half circle of the given radius (in body radii) from lon0 to lon1
    private fun halfPoints(
        xy: (DoubleArray) -> DoubleArray,
        ux: DoubleArray, uy: DoubleArray, uz: DoubleArray,
        radius: Double, lon0: Double, lon1: Double,
    ): List<DoubleArray> = (0..16).map { i ->
        xy(pointAt(ux, uy, uz, 0.0, lon0 + (lon1 - lon0) * i / 16, radius))
    }

    /**
     * Example: s = 10 and ppu = 0.5 make the red-spot size 1.9 × 0.5 = 0.95, below 1.25, so it is
     * dropped.
     */
    private fun isVisible(ppu: Double, sizeSu: Double, opacity: Double = 1.0) =
        sizeSu * ppu * opacity >= DET_MIN

    /**
     * v is the body's sky vector and sv the Sun's. k scales the radius and ppu feeds isVisible.
     * The art's extent grows with rings; the final value is the disc radius.
     */
    fun bodyIcon(name: String, v: DoubleArray, sv: DoubleArray?, ms: Long, obs: Observer, k: Double, ppu: Double): Art {
        val br = bodyRadius(name, k)
        val s = br.radius
        // Points from the body back toward the observer; a surface point is on the near side when
        // its dot with this is positive.
        val vm = doubleArrayOf(-v[0], -v[1], -v[2]) // observer-facing
        val t = time(ms)

        // local orthonormal frame, perpendicular to the sky vector
        val polar = if (name in POLED) {
            try {
                val north = Astronomy.rotationAxis(BODY.getValue(name), t).north
                unit(hor(Astronomy.rotationEqjHor(t, obs), doubleArrayOf(north.x, north.y, north.z), t))
            } catch (e: Exception) {
                null
            }
        } else null
        val ref = polar ?: doubleArrayOf(0.0, 0.0, 1.0)
        // pp is the screen up direction, the pole or zenith projected off v. If v is parallel to
        // it, as for a body at the zenith, north is projected instead; uu = v × pp is screen
        // right.
        val pp = unit(mix(ref, 1.0, v, -dot(ref, v))) ?: unit(mix(doubleArrayOf(0.0, 1.0, 0.0), 1.0, v, -v[1]))!!
        val uu = cross(v, pp)
        // Screen y is negated because canvas y grows downward.
        val xy = { u: DoubleArray -> doubleArrayOf(dot(u, uu) * s, -s * dot(u, pp)) }

        val ops = mutableListOf<Op>()

        // lit phase shape, rotated toward the Sun
        var litPath: Path? = null
        // The Sun gets no phase; a null sv also skips it.
        if (name != "Sun" && sv != null) {
            val g = try {
                if (name == "Moon") {
                    val ph = Astronomy.moonPhase(t)
                    // Folds the 0–360 phase longitude into 0–180 lit angle, so first and last
                    // quarter both give 90.
                    180 - abs(180 - ph)
                } else {
                    val illum = Astronomy.illumination(BODY.getValue(name), t)
                    // A phase angle of 0 (fully lit) maps to g = 180, the full disc in moonPath.
                    180 - illum.phaseAngle
                }
            } catch (e: Exception) {
                // On failure the body is drawn fully lit.
                180.0
            }
            val gv = max(0.0, min(180.0, g))
            val pu2 = unit(mix(sv, 1.0, v, -dot(sv, v)))
            // Screen angle of the Sun direction within the uu/pp frame; moonPath's lit side at +x
            // is rotated by this amount.
            val ang = pu2?.let { atan2(-dot(it, pp), dot(it, uu)) / RAD } ?: 0.0
            litPath = moonPath(gv, s, ang)
        }

        if (name == "Sun") {
            val halo = 2.2 * s
            // Halo at 2.2 × the radius, while the art's extent is 1.5 × the radius.
            ops += Op(circle(halo), Ink.BH, r = halo.toFloat())
            ops += Op(circle(s), Ink.BF_THIN)
            return Art(ops, pp, uu, 1.5 * s, s)
        }

        // Small bodies: disc, lit overlay at br.shade, then caps and spots clipped to the lit
        // shape.
        if (!br.scale) {
            ops += Op(circle(s), Ink.BG)
            litPath?.let { ops += Op(it, Ink.BL, bo = br.shade.toFloat()) }
            // surface detail
            val surf = SURF[name]
            if (surf != null && litPath != null) {
                try {
                    val frame = bodyFrame(name, ms, obs)
                    val facing = dot(frame.normal, vm)
                    for (bd in surf.bands) {
                        // only polar caps are drawn here
                        val alat = when {
                            // Only bands reaching a pole yield a cap latitude; the others are
                            // skipped with continue.
                            bd.hi == 90.0 -> bd.lo
                            bd.lo == -90.0 -> bd.hi
                            else -> null
                        } ?: continue
                        // Apparent size is the larger of the cap's edge-on height and its circle
                        // radius scaled by how much that pole faces the viewer. Mars at 80° gives
                        // 0.015 and 0.174 × facing.
                        val srf = 1 - sin(abs(alat) * RAD)
                        val tov = cos(alat * RAD)
                        val nearness = max(0.0, if (alat > 0) facing else -facing)
                        if (!isVisible(ppu, s * max(srf, tov * nearness), bd.opacity)) continue
                        ops += Op(surfLoop(capLoop(alat, frame.at), vm, xy), bd.ink, litPath)
                    }
                    for (sp0 in surf.spots) {
                        val po = dot(frame.at(sp0.lat, sp0.lon), vm)
                        // Spots near the limb or on the far side (dot below 0.1) are skipped.
                        if (po < 0.1) continue
                        if (!isVisible(ppu, 2 * s * sin(min(sp0.hh, sp0.hw) * RAD) * max(0.3, po), sp0.opacity)) continue
                        ops += Op(surfLoop(spotLoop(sp0, frame.at), vm, xy), sp0.ink, litPath)
                    }
                } catch (e: Exception) {
                    // surface detail is optional; keep what was built so far
                }
            }
            return Art(ops, pp, uu, s, s)
        }

        // gas giants: banded disc with optional rings
        val base = circle(s)
        val backOps = mutableListOf<Op>()
        val frontOps = mutableListOf<Op>()
        val detailOps = mutableListOf<Op>()
        // If the pole is missing or points straight at the viewer, ux is null and only the plain
        // disc is drawn.
        val poleDot = if (polar != null) dot(polar, vm) else 0.0
        val ux = if (polar != null) unit(mix(vm, 1.0, polar, -poleDot)) else null
        val uy = if (ux != null) cross(polar!!, ux) else null
        var extent = s
        if (ux != null && uy != null) {
            val uz = polar!!
            val bands = SURF[name]?.bands ?: emptyList()
            for (bd in bands) {
                val lo = min(bd.lo, bd.hi)
                val hi = max(bd.lo, bd.hi)
                val cap: Double? = when {
                    hi == 90.0 -> lo
                    lo == -90.0 -> hi
                    else -> null
                }
                // Projected height of the band seen edge-on: Jupiter's 7–17° band gives (0.292 −
                // 0.122) × s ≈ 0.17 s. For caps, the face-on size can win instead.
                var size = s * (sin(hi * RAD) - sin(lo * RAD))
                if (cap != null) {
                    val tov = cos(cap * RAD) * s
                    size = max(size, max(0.0, if (cap > 0) poleDot else -poleDot) * tov)
                }
                if (isVisible(ppu, size, bd.opacity)) {
                    val pth = if (cap != null) {
                        surfLoop(capLoop(cap) { lat, lon -> pointAt(ux, uy, uz, lat, lon) }, vm, xy)
                    } else {
                        line(arcPoints(poleDot, xy, ux, uy, uz, lo) + arcPoints(poleDot, xy, ux, uy, uz, hi, true), true)
                    }
                    detailOps += Op(pth, bd.ink, base)
                } else if (bd.hair != null && isVisible(ppu, s * bd.gap)) {
                    // When a belt is too thin to fill but its gap is visible, a single thin line
                    // is drawn at the hair latitude instead.
                    detailOps += Op(line(arcPoints(poleDot, xy, ux, uy, uz, bd.hair)), Ink.BF_THIN, base)
                }
            }
            // Great Red Spot
            if (name == "Jupiter") {
                // Dividing elapsed ms by 2.6298E9 gives months, so the spot drifts GRS_PER_MONTH
                // degrees per month from its GRS_AT position relative to the central meridian.
                val grsLon = jupCM2(ms) - ((ms - GRS_AT) * GRS_PER_MONTH / 2.6298E9 + GRS_LON)
                // Drawn only when the spot centre faces the viewer (dot above 0.12) and 0.19 s is
                // detectable: a 14-point ellipse of ±5.5° latitude by ±8° longitude.
                if (dot(pointAt(ux, uy, uz, GRS_LAT, grsLon), vm) > 0.12 && isVisible(ppu, s * 0.19)) {
                    val pts = (0 until 14).map { i ->
                        val a = i / 14.0 * 2 * PI
                        xy(pointAt(ux, uy, uz, sin(a) * 5.5 + GRS_LAT, grsLon + 8 * cos(a)))
                    }
                    detailOps += Op(line(pts, true), Ink.BS, base)
                }
            }
            // rings (inner, outer radius in body radii) and hairlines (radius, thin)
            val rings = mutableListOf<Triple<Double, Double, Ink>>()
            val hairs = mutableListOf<Pair<Double, Boolean>>()
            if (name == "Saturn") {
                // Saturn's inner ring is added only when faintly visible; the two main rings are
                // always added.
                if (isVisible(ppu, s * 0.29, 0.3)) rings += Triple(1.239, 1.527, Ink.BR3)
                val gapSize = 0.074 * s
                // If the gap between the main rings is resolvable, they are drawn separated.
                // Otherwise they touch at 1.951, and a thin line at 1.99 marks the gap when it
                // clears the threshold at opacity 1.6.
                if (isVisible(ppu, gapSize)) {
                    rings += Triple(1.527, 1.951, Ink.BR)
                    rings += Triple(2.025, 2.267, Ink.BR2)
                } else {
                    rings += Triple(1.527, 1.951, Ink.BR)
                    rings += Triple(1.951, 2.267, Ink.BR2)
                    if (isVisible(ppu, gapSize, 1.6)) hairs += 1.99 to true
                }
                hairs += 1.527 to false
                hairs += 2.267 to false
            } else if (name == "Uranus") {
                hairs += 2.0 to true
            }
            // Longitudes 90–270 lie on the far side of the limb, so that half goes in backOps
            // before the disc; −90 to 90 goes in frontOps after it.
            if (rings.isNotEmpty() || hairs.isNotEmpty()) {
                // far half goes behind the disc, near half in front
                for ((lon0, lon1, back) in listOf(Triple(90.0, 270.0, true), Triple(-90.0, 90.0, false))) {
                    val dest = if (back) backOps else frontOps
                    val clip = if (back) base else null
                    for (ring in rings) {
                        // Outer edge forward, then inner edge backward, closing an annular
                        // half-ring polygon.
                        val pth = line(
                            halfPoints(xy, ux, uy, uz, ring.second, lon0, lon1) +
                                halfPoints(xy, ux, uy, uz, ring.first, lon1, lon0),
                            true,
                        )
                        dest += Op(pth, ring.third, clip, back)
                    }
                    for (hair in hairs) {
                        val pth = line(halfPoints(xy, ux, uy, uz, hair.first, lon0, lon1))
                        dest += Op(pth, if (hair.second) Ink.BF_THIN else Ink.BF, clip, back)
                    }
                }
                // Extent grows to the outermost ring or hair, for example 2.267 × s for Saturn.
                for (ring in rings) extent = max(extent, ring.second * s)
                for (hair in hairs) extent = max(extent, hair.first * s)
            }
        }
        // Draw order matters: back ring halves, disc fill, faint lit overlay at 0.2, surface
        // detail, outline, then front ring halves over everything.
        ops.addAll(backOps)
        ops += Op(circle(s), Ink.SKG, r = s.toFloat())
        litPath?.let { ops += Op(it, Ink.BL, bo = 0.2f) }
        ops.addAll(detailOps)
        ops += Op(circle(s), Ink.BO)
        ops.addAll(frontOps)
        return Art(ops, pp, uu, extent, s)
    }

}
