// Stand-in for the Astronomy Engine library (io.github.cosinekitty.astronomy), which no reachable
// registry serves: the bodies. Planets from Standish's mean Keplerian elements (JPL, valid
// 1800-2050), the Moon from the main terms of Meeus's lunar series (Astronomical Algorithms ch. 47),
// the poles and spins from the IAU WGCCRE rotation elements.
package io.github.cosinekitty.astronomy

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Obliquity of the J2000 ecliptic, degrees. */
private const val OBL_J2000 = 23.4392911

/** Earth/Moon mass ratio: the Earth sits 1/(1+81.3) of the way from the barycentre to the Moon. */
private const val EARTH_MOON_MASS = 81.30057

/**
 * Mean elements at J2000 and their rates per century (a AU, e, I, L, ϖ, Ω degrees), J2000 ecliptic;
 * the Earth's row is the Earth-Moon barycentre.
 */
private val ELEMENTS = mapOf(
    Body.Mercury to doubleArrayOf(0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
        0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081),
    Body.Venus to doubleArrayOf(0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
        0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418),
    null to doubleArrayOf(1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
        0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0),
    Body.Mars to doubleArrayOf(1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
        0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343),
    Body.Jupiter to doubleArrayOf(5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
        -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106),
    Body.Saturn to doubleArrayOf(9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
        -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794),
    Body.Uranus to doubleArrayOf(19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
        -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589),
    Body.Neptune to doubleArrayOf(30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
        0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664),
    Body.Pluto to doubleArrayOf(39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
        -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482),
)

/** J2000 ecliptic → J2000 equatorial. */
private val ECL_EQJ = rotX(-OBL_J2000)

/** Heliocentric J2000 equatorial position of a planet (null: the Earth-Moon barycentre), AU. */
private fun helio(body: Body?, time: Time): Vector {
    val el = ELEMENTS.getValue(body)
    val t = time.t
    val k = DoubleArray(6) { el[it] + el[it + 6] * t }
    val a = k[0]; val e = k[1]; val inc = k[2] * DEG; val node = k[5] * DEG; val w = (k[4] - k[5]) * DEG
    val m = (wrap360(k[3] - k[4] + 180) - 180) * DEG
    // Kepler's equation by Newton's method
    var ea = m + e * sin(m)
    repeat(8) { ea -= (ea - e * sin(ea) - m) / (1 - e * cos(ea)) }
    val xp = a * (cos(ea) - e); val yp = a * sqrt(1 - e * e) * sin(ea)
    val cw = cos(w); val sw = sin(w); val cn = cos(node); val sn = sin(node); val ci = cos(inc); val si = sin(inc)
    return ECL_EQJ.rotate(Vector(
        (cw * cn - sw * sn * ci) * xp + (-sw * cn - cw * sn * ci) * yp,
        (cw * sn + sw * cn * ci) * xp + (-sw * sn + cw * cn * ci) * yp,
        sw * si * xp + cw * si * yp,
        time,
    ))
}

/**
 * The Moon's main periodic terms: multiples of D, M, M', F, then longitude (1e-6°) and distance
 * (m); and the same for latitude (1e-6°).
 */
private val MOON_LR = arrayOf(
    intArrayOf(0, 0, 1, 0, 6288774, -20905355), intArrayOf(2, 0, -1, 0, 1274027, -3699111),
    intArrayOf(2, 0, 0, 0, 658314, -2955968), intArrayOf(0, 0, 2, 0, 213618, -569925),
    intArrayOf(0, 1, 0, 0, -185116, 48888), intArrayOf(0, 0, 0, 2, -114332, -3149),
    intArrayOf(2, 0, -2, 0, 58793, 246158), intArrayOf(2, -1, -1, 0, 57066, -152138),
    intArrayOf(2, 0, 1, 0, 53322, -170733), intArrayOf(2, -1, 0, 0, 45758, -204586),
    intArrayOf(0, 1, -1, 0, -40923, -129620), intArrayOf(1, 0, 0, 0, -34720, 108743),
    intArrayOf(0, 1, 1, 0, -30383, 104755), intArrayOf(2, 0, 0, -2, 15327, 10321),
    intArrayOf(0, 0, 1, 2, -12528, 0), intArrayOf(0, 0, 1, -2, 10980, 79661),
    intArrayOf(4, 0, -1, 0, 10675, -34782), intArrayOf(0, 0, 3, 0, 10034, -23210),
    intArrayOf(4, 0, -2, 0, 8548, -21636), intArrayOf(2, 1, -1, 0, -7888, 24208),
    intArrayOf(2, 1, 0, 0, -6766, 30824), intArrayOf(1, 0, -1, 0, -5163, -8379),
    intArrayOf(1, 1, 0, 0, 4987, -16675), intArrayOf(2, -1, 1, 0, 4036, -12831),
    intArrayOf(2, 0, 2, 0, 3994, -10445),
)
private val MOON_B = arrayOf(
    intArrayOf(0, 0, 0, 1, 5128122), intArrayOf(0, 0, 1, 1, 280602), intArrayOf(0, 0, 1, -1, 277693),
    intArrayOf(2, 0, 0, -1, 173237), intArrayOf(2, 0, -1, 1, 55413), intArrayOf(2, 0, -1, -1, 46271),
    intArrayOf(2, 0, 0, 1, 32573), intArrayOf(0, 0, 2, 1, 17198), intArrayOf(2, 0, 1, -1, 9266),
    intArrayOf(0, 0, 2, -1, 8822), intArrayOf(2, -1, 0, -1, 8216), intArrayOf(2, 0, -2, -1, 4324),
    intArrayOf(2, 0, 1, 1, 4200),
)

/** Sum of c·sin (or cos) of the term's argument, terms with M weighted by E per power. */
private fun series(rows: Array<IntArray>, col: Int, arg: DoubleArray, e: Double, useCos: Boolean): Double =
    rows.sumOf { r ->
        val x = (r[0] * arg[0] + r[1] * arg[1] + r[2] * arg[2] + r[3] * arg[3]) * DEG
        val w = when (abs(r[1])) { 1 -> e; 2 -> e * e; else -> 1.0 }
        r[col] * w * (if (useCos) cos(x) else sin(x))
    }

/** Geocentric Moon: ecliptic latitude and longitude of date (degrees) and distance (AU). */
fun eclipticGeoMoon(time: Time): Spherical {
    val t = time.t
    val lp = 218.3164477 + 481267.88123421 * t - 0.0015786 * t * t
    val arg = doubleArrayOf(
        297.8501921 + 445267.1114034 * t - 0.0018819 * t * t,
        357.5291092 + 35999.0502909 * t - 0.0001536 * t * t,
        134.9633964 + 477198.8675055 * t + 0.0087414 * t * t,
        93.2720950 + 483202.0175233 * t - 0.0036539 * t * t,
    )
    val e = 1 - 0.002516 * t - 0.0000074 * t * t
    val lon = lp + series(MOON_LR, 4, arg, e, false) / 1e6
    val lat = series(MOON_B, 4, arg, e, false) / 1e6
    val km = 385000.56 + series(MOON_LR, 5, arg, e, true) / 1000
    return Spherical(lat, wrap360(lon), km / AU_KM)
}

/** Ecliptic of date → J2000 equatorial. */
fun rotationEctEqj(time: Time): RotationMatrix = eqjToEqd(time).inverse().after(rotX(-obliquity(time.t)))

/** J2000 equatorial → ecliptic of date. */
private fun eqjEct(time: Time) = rotX(obliquity(time.t)).after(eqjToEqd(time))

/** Geocentric J2000 equatorial position in AU (aberration and light time are below this model's precision). */
fun geoVector(body: Body, time: Time, aberration: Aberration): Vector {
    val moon = rotationEctEqj(time).rotate(eclipticGeoMoon(time).toVector(time))
    if (body == Body.Moon) return moon
    val bary = helio(null, time)
    val k = 1 / (1 + EARTH_MOON_MASS)
    val earth = Vector(bary.x - moon.x * k, bary.y - moon.y * k, bary.z - moon.z * k, time)
    return if (body == Body.Sun) Vector(-earth.x, -earth.y, -earth.z, time) else helio(body, time) - earth
}

/** The Sun's geocentric ecliptic longitude of date, degrees. */
fun sunPosition(time: Time): Ecliptic = equatorialToEcliptic(eqjEct(time).rotate(geoVector(Body.Sun, time, Aberration.None)), 0.0)

/** Ecliptic longitude, degrees, of a J2000 equatorial vector, on the J2000 ecliptic. */
fun equatorialToEcliptic(v: Vector): Ecliptic = equatorialToEcliptic(v, OBL_J2000)

private fun equatorialToEcliptic(v: Vector, obl: Double): Ecliptic {
    val e = rotX(obl).rotate(v)
    return Ecliptic(wrap360(atan2(e.y, e.x) / DEG))
}

/** Sun-body-Earth angle, degrees. */
internal fun phaseAngle(body: Body, time: Time): Double {
    val geo = geoVector(body, time, Aberration.None)
    val helio = geo - geoVector(Body.Sun, time, Aberration.None)
    return acos(((geo.x * helio.x + geo.y * helio.y + geo.z * helio.z) / (geo.length() * helio.length())).coerceIn(-1.0, 1.0)) / DEG
}

/** Moon's elongation from the Sun in ecliptic longitude of date: 0 new, 180 full. */
internal fun moonPhase(time: Time) = wrap360(eclipticGeoMoon(time).lon - sunPosition(time).elon)

private fun sinD(d: Double) = sin(d * DEG)
private fun cosD(d: Double) = cos(d * DEG)

/** North pole (J2000 equatorial) and prime meridian W from the IAU rotation elements (WGCCRE 2009/2015). */
internal fun rotationAxis(body: Body, time: Time): AxisInfo {
    val d = time.tt; val t = time.t
    val ra: Double; val dec: Double; val w: Double
    when (body) {
        Body.Moon -> {
            val e1 = 125.045 - 0.0529921 * d; val e2 = 250.089 - 0.1059842 * d
            val e3 = 260.008 + 13.0120009 * d; val e4 = 176.625 + 13.3407154 * d
            val e5 = 357.529 + 0.9856003 * d
            ra = 269.9949 + 0.0031 * t - 3.8787 * sinD(e1) - 0.1204 * sinD(e2) + 0.0700 * sinD(e3) - 0.0172 * sinD(e4)
            dec = 66.5392 + 0.0130 * t + 1.5419 * cosD(e1) + 0.0239 * cosD(e2) - 0.0278 * cosD(e3) + 0.0068 * cosD(e4)
            w = 38.3213 + 13.17635815 * d + 3.5610 * sinD(e1) + 0.1208 * sinD(e2) - 0.0642 * sinD(e3) +
                0.0158 * sinD(e4) + 0.0252 * sinD(e5)
        }
        Body.Mars -> { ra = 317.68143 - 0.1061 * t; dec = 52.88650 - 0.0609 * t; w = 176.630 + 350.89198226 * d }
        Body.Jupiter -> { ra = 268.056595 - 0.006499 * t; dec = 64.495303 + 0.002413 * t; w = 284.95 + 870.5360000 * d }
        Body.Saturn -> { ra = 40.589 - 0.036 * t; dec = 83.537 - 0.004 * t; w = 38.90 + 810.7939024 * d }
        Body.Uranus -> { ra = 257.311; dec = -15.175; w = 203.81 - 501.1600928 * d }
        Body.Neptune -> {
            val n = 357.85 + 52.316 * t
            ra = 299.36 + 0.70 * sinD(n); dec = 43.46 - 0.51 * cosD(n); w = 249.978 + 541.1397757 * d - 0.48 * sinD(n)
        }
        else -> throw IllegalArgumentException("no rotation elements for $body")
    }
    return AxisInfo(Spherical(dec, ra, 1.0).toVector(time), wrap360(w))
}
