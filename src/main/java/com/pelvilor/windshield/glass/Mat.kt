package com.pelvilor.windshield.glass

/**
 * The glass's 2×2 map: x' = a·x + c·y, y' = b·x + d·y. [p] is the symmetric tilt map
 * [p0, p1, p2] (the matrix [[p0, p1], [p1, p2]]) the rotation was built from.
 */
class Mat(
    @JvmField val a: Double, @JvmField val b: Double,
    @JvmField val c: Double, @JvmField val d: Double,
    @JvmField val p: DoubleArray,
)
