package com.pelvilor.windshield.glass

/**
 * World to screen: the frame's own camera.
 */
class Proj(
    private val cx: Double, private val cy: Double, private val M: Mat, private val x: Double,
    private val y: Double, private val k: Double, private val ch: Double, private val sh: Double,
    val sin: Double,
    val cos: Double,
) {
    /** Projects [v] scaled by [d]: screen x, screen y, and depth. */
    fun at(v: DoubleArray, d: Double): DoubleArray {
        val px = v[0] * d
        // Screen y grows downward, so world y is flipped.
        val py = -d * v[1]
        val pz = v[2] * d * k
        // Depth leans into screen x by x here, and into screen y by y in the result.
        val sx = cx + M.a * px + M.c * py + x * pz
        val sy = cy + M.b * px + M.d * py
        return doubleArrayOf(
            sx,
            sy + pz * y,
            v[2] * cos - k * ((ch * px + sh * py) * x + (-sh * px + ch * py) * y) / d,
        )
    }
}
