package io.github.cosinekitty.astronomy

// SKELETON: to be filled (issue 3).
enum class Body { Sun, Moon, Mercury, Venus, Mars, Jupiter, Saturn, Uranus, Neptune, Pluto }
enum class Aberration { Corrected, None }
enum class EquatorEpoch { OfDate, J2000 }
enum class Refraction { Normal, None }

class Time private constructor(val ut: Double) {
    companion object {
        fun fromMillisecondsSince1970(ms: Long): Time = TODO()
    }
}

class Observer(val latitude: Double, val longitude: Double, val height: Double)

class Vector(val x: Double, val y: Double, val z: Double, val t: Time) {
    fun toEquatorial(): Equatorial = TODO()
}

class Equatorial(val ra: Double, val dec: Double)
class Spherical(val lat: Double, val lon: Double, val dist: Double) {
    fun toVector(time: Time): Vector = TODO()
}
class RotationMatrix(val rot: Array<DoubleArray>) {
    fun rotate(v: Vector): Vector = TODO()
}
class Topocentric(val azimuth: Double, val altitude: Double)
class AxisInfo(val north: Vector, val spin: Double)
class IllumInfo(val phaseAngle: Double)
class Ecliptic(val elon: Double)
class ConstellationInfo(val symbol: String, val name: String)

object Astronomy {
    fun equator(body: Body, time: Time, observer: Observer, epoch: EquatorEpoch, aberration: Aberration): Equatorial = TODO()
    fun horizon(time: Time, observer: Observer, ra: Double, dec: Double, refraction: Refraction): Topocentric = TODO()
    fun geoVector(body: Body, time: Time, aberration: Aberration): Vector = TODO()
    fun rotationEqjHor(time: Time, observer: Observer): RotationMatrix = TODO()
    fun rotationAxis(body: Body, time: Time): AxisInfo = TODO()
    fun moonPhase(time: Time): Double = TODO()
    fun illumination(body: Body, time: Time): IllumInfo = TODO()
    fun siderealTime(time: Time): Double = TODO()
}

fun geoVector(body: Body, time: Time, aberration: Aberration): Vector = TODO()
fun sunPosition(time: Time): Ecliptic = TODO()
fun eclipticGeoMoon(time: Time): Spherical = TODO()
fun equatorialToEcliptic(v: Vector): Ecliptic = TODO()
fun rotationEctEqj(time: Time): RotationMatrix = TODO()
fun constellation(ra: Double, dec: Double): ConstellationInfo = TODO()
