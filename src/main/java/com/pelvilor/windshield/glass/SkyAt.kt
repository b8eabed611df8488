package com.pelvilor.windshield.glass

/** One sky at time [t]: the sun's altitude, a vector per body [v] and a
 *  frame per body [fr]; sky() interpolates between two of these. */
class SkyAt(@JvmField val t: Long, @JvmField val sunAlt: Double, @JvmField val v: Array<DoubleArray>, @JvmField val fr: Array<Art>)
