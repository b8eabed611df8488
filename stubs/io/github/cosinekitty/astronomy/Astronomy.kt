// Stand-in for the Astronomy Engine library (io.github.cosinekitty.astronomy), which no reachable
// registry serves. Only the members the glass calls, at low precision (a few hundredths of a degree
// for the frames, a small fraction of a degree for the bodies), from published formulas: Meeus's
// sidereal time, IAU 1976 precession, Saemundsson's refraction. Nutation and aberration (< 0.006°)
// are left out.
package io.github.cosinekitty.astronomy

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

enum class Body { Sun, Moon, Mercury, Venus, Mars, Jupiter, Saturn, Uranus, Neptune, Pluto }
enum class Aberration { Corrected, None }
enum class EquatorEpoch { OfDate, J2000 }
enum class Refraction { Normal, None }

internal const val DEG = PI / 180

/** Kilometres per AU, and the Earth's equatorial radius and flattening (WGS 84). */
internal const val AU_KM = 149_597_870.7
private const val EARTH_KM = 6378.137
private const val EARTH_F = 1 / 298.257223563

internal fun wrap360(d: Double) = ((d % 360) + 360) % 360

/** An instant: ut is days since J2000 in universal time, tt the same in terrestrial time. */
class Time private constructor(val ut: Double) {
    /** ΔT taken as a constant 69.2 s, its value in the 2020s. */
    val tt: Double = ut + 69.2 / 86400

    /** Julian centuries of terrestrial time since J2000. */
    internal val t: Double get() = tt / 36525

    companion object {
        fun fromMillisecondsSince1970(ms: Long): Time = Time(ms / 86_400_000.0 - 10957.5)
    }
}

/** A place on the Earth: geodetic latitude and east longitude in degrees, height in metres. */
class Observer(val latitude: Double, val longitude: Double, val height: Double)

/** A position, in AU, in the frame the call that made it names. */
class Vector(val x: Double, val y: Double, val z: Double, val t: Time) {
    fun length() = sqrt(x * x + y * y + z * z)

    operator fun minus(o: Vector) = Vector(x - o.x, y - o.y, z - o.z, t)

    /** Right ascension (hours, 0..24) and declination (degrees). */
    fun toEquatorial(): Equatorial =
        Equatorial(wrap360(atan2(y, x) / DEG) / 15, asin(z / length()) / DEG)
}

class Equatorial(val ra: Double, val dec: Double)

/** A direction by latitude and longitude in degrees, and a distance in AU. */
class Spherical(val lat: Double, val lon: Double, val dist: Double) {
    fun toVector(time: Time): Vector {
        val c = cos(lat * DEG) * dist
        return Vector(c * cos(lon * DEG), c * sin(lon * DEG), sin(lat * DEG) * dist, time)
    }
}

/** A rotation between frames: rot[i] is row i, so rotate gives rot · v. */
class RotationMatrix(val rot: Array<DoubleArray>) {
    fun rotate(v: Vector): Vector = Vector(
        rot[0][0] * v.x + rot[0][1] * v.y + rot[0][2] * v.z,
        rot[1][0] * v.x + rot[1][1] * v.y + rot[1][2] * v.z,
        rot[2][0] * v.x + rot[2][1] * v.y + rot[2][2] * v.z,
        v.t,
    )

    /** This rotation after [first]. */
    internal fun after(first: RotationMatrix) = RotationMatrix(Array(3) { i ->
        DoubleArray(3) { j -> (0..2).sumOf { k -> rot[i][k] * first.rot[k][j] } }
    })

    internal fun inverse() = RotationMatrix(Array(3) { i -> DoubleArray(3) { j -> rot[j][i] } })
}

/** Azimuth (degrees from north through east) and altitude (degrees). */
class Topocentric(val azimuth: Double, val altitude: Double)
class AxisInfo(val north: Vector, val spin: Double)
class IllumInfo(val phaseAngle: Double)
class Ecliptic(val elon: Double)
class ConstellationInfo(val symbol: String, val name: String)

/** Frame rotation of a vector's axes by angle a (degrees) about x (1) or z (3). */
internal fun rotX(a: Double) = RotationMatrix(arrayOf(
    doubleArrayOf(1.0, 0.0, 0.0),
    doubleArrayOf(0.0, cos(a * DEG), sin(a * DEG)),
    doubleArrayOf(0.0, -sin(a * DEG), cos(a * DEG)),
))

internal fun rotY(a: Double) = RotationMatrix(arrayOf(
    doubleArrayOf(cos(a * DEG), 0.0, -sin(a * DEG)),
    doubleArrayOf(0.0, 1.0, 0.0),
    doubleArrayOf(sin(a * DEG), 0.0, cos(a * DEG)),
))

internal fun rotZ(a: Double) = RotationMatrix(arrayOf(
    doubleArrayOf(cos(a * DEG), sin(a * DEG), 0.0),
    doubleArrayOf(-sin(a * DEG), cos(a * DEG), 0.0),
    doubleArrayOf(0.0, 0.0, 1.0),
))

/** Precession from the J2000 mean equator to the mean equator T centuries later (IAU 1976, Lieske). */
internal fun precession(t: Double): RotationMatrix {
    val zeta = (2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) / 3600
    val z = (2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) / 3600
    val theta = (2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) / 3600
    return rotZ(-z).after(rotY(theta)).after(rotZ(-zeta))
}

/** Mean obliquity of the ecliptic of date, degrees (IAU 1976). */
internal fun obliquity(t: Double) = (84381.448 - 46.8150 * t - 0.00059 * t * t + 0.001813 * t * t * t) / 3600

/** J2000 equatorial → equatorial of date. */
internal fun eqjToEqd(time: Time) = precession(time.t)

object Astronomy {
    /** Right ascension and declination of a body as the observer sees it (the Moon's parallax included). */
    fun equator(body: Body, time: Time, observer: Observer, epoch: EquatorEpoch, aberration: Aberration): Equatorial {
        val p = eqjToEqd(time)
        val v = p.rotate(geoVector(body, time, aberration)) - observerVector(time, observer)
        return (if (epoch == EquatorEpoch.J2000) p.inverse().rotate(v) else v).toEquatorial()
    }

    fun geoVector(body: Body, time: Time, aberration: Aberration): Vector =
        io.github.cosinekitty.astronomy.geoVector(body, time, aberration)

    fun rotationAxis(body: Body, time: Time): AxisInfo = io.github.cosinekitty.astronomy.rotationAxis(body, time)

    fun moonPhase(time: Time): Double = io.github.cosinekitty.astronomy.moonPhase(time)

    fun illumination(body: Body, time: Time): IllumInfo = IllumInfo(phaseAngle(body, time))

    /** Greenwich mean sidereal time in hours (Meeus 12.4). */
    fun siderealTime(time: Time): Double {
        val t = time.ut / 36525
        return wrap360(280.46061837 + 360.98564736629 * time.ut + 0.000387933 * t * t - t * t * t / 38_710_000) / 15
    }

    /** Equator of date → horizontal: x north, y west, z zenith. */
    private fun eqdHor(time: Time, observer: Observer): RotationMatrix {
        val th = siderealTime(time) * 15 + observer.longitude
        val ct = cos(th * DEG); val st = sin(th * DEG)
        val cp = cos(observer.latitude * DEG); val sp = sin(observer.latitude * DEG)
        return RotationMatrix(arrayOf(
            doubleArrayOf(-sp * ct, -sp * st, cp),
            doubleArrayOf(st, -ct, 0.0),
            doubleArrayOf(cp * ct, cp * st, sp),
        ))
    }

    /** J2000 equatorial → horizontal (x north, y west, z zenith). */
    fun rotationEqjHor(time: Time, observer: Observer): RotationMatrix = eqdHor(time, observer).after(eqjToEqd(time))

    /** Azimuth and altitude of an equator-of-date direction; Normal raises it by refraction. */
    fun horizon(time: Time, observer: Observer, ra: Double, dec: Double, refraction: Refraction): Topocentric {
        val h = eqdHor(time, observer).rotate(Spherical(dec, ra * 15, 1.0).toVector(time))
        val alt = asin(h.z.coerceIn(-1.0, 1.0)) / DEG
        return Topocentric(wrap360(atan2(-h.y, h.x) / DEG), if (refraction == Refraction.Normal) alt + refract(alt) else alt)
    }

    /**
     * Refraction in degrees at true altitude alt (Saemundsson, 10 °C and 1010 hPa). Below -1° it
     * keeps the value at -1°, fading to nothing at the nadir.
     */
    private fun refract(alt: Double): Double {
        val a = maxOf(alt, -1.0)
        val r = 1.02 / tan((a + 10.3 / (a + 5.11)) * DEG) / 60
        return if (alt < -1) r * (alt + 90) / 89 else r
    }

    /** Geocentric position of the observer, AU, equator of date. */
    internal fun observerVector(time: Time, observer: Observer): Vector {
        val lat = observer.latitude * DEG
        val c = 1 / sqrt(cos(lat) * cos(lat) + (1 - EARTH_F) * (1 - EARTH_F) * sin(lat) * sin(lat))
        val s = (1 - EARTH_F) * (1 - EARTH_F) * c
        val h = observer.height / 1000
        val r = (EARTH_KM * c + h) * cos(lat) / AU_KM
        val th = (siderealTime(time) * 15 + observer.longitude) * DEG
        return Vector(r * cos(th), r * sin(th), (EARTH_KM * s + h) * sin(lat) / AU_KM, time)
    }
}
