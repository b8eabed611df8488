package com.pelvilor.windshield.glass

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A 4-cube (tesseract) drawn in the plane: [px]/[py] and [qx]/[qy] are two
 * projections of each of its 16 vertices; [outer] marks the vertices far
 * from the centre and [slot] gives their 45° sector (-1 for inner ones).
 */
object Tess {
    const val N = 16
    /**
     * Dividing by OUT scales the first projection.
     */
    private const val OUT = 1.3065629648763766
    const val IN = 0.41421356237309503      // sqrt(2)-1
    @JvmField val px = DoubleArray(N); @JvmField val py = DoubleArray(N)
    @JvmField val qx = DoubleArray(N); @JvmField val qy = DoubleArray(N)
    @JvmField val outer = BooleanArray(N); @JvmField val slot = IntArray(N)

    init {
        for (i in 0 until N) {
            var x = 0.0; var y = 0.0
            var x3 = 0.0; var y3 = 0.0
            for (k in 0..3) {
                // Bit k of the vertex picks -0.5 or +0.5 along axis k.
                val q = if (i shr k and 1 == 1) 0.5 else -0.5
                // In the first projection, axis k points at k·45°.
                val a = k * PI / 4
                x += cos(a) * q
                y += sin(a) * q
                // In the second projection, axis k points at k·135°.
                val b = k * 3 * PI / 4
                x3 += cos(b) * q
                y3 += q * sin(b)
            }
            px[i] = x / OUT; py[i] = y / OUT
            qx[i] = x3 / OUT; qy[i] = y3 / OUT
            outer[i] = hypot(px[i], py[i]) > 0.7
            // atan2(x, y) measures the angle from +y toward +x, so sector 0 covers 0°..45° from
            // +y.
            val deg = atan2(px[i], py[i]) * 180 / PI
            // Wraps negative angles into 0..360 before splitting them into eight sectors.
            slot[i] = if (outer[i]) floor((deg % 360 + 360) % 360 / 45).toInt() else -1
        }
    }

    /** The vertex's four bits, highest first. */
    fun label(v: Int) = buildString {
        // For example, label(5) is "0101".
        for (i in 3 downTo 0) append(if (v shr i and 1 == 1) '1' else '0')
    }

    /**
     * Every edge leading away from [start], nearest first, as
     * (from, to, flipped axis).
     */
    fun order(start: Int): Array<IntArray> {
        val out = ArrayList<IntArray>()
        for (step in 0..3) for (m in 0 until N) {
            // step is the number of bits that differ from start. Every edge joins two adjacent
            // steps, so each of the 32 edges appears exactly once.
            if (Integer.bitCount(m xor start) != step) continue
            for (k in 0..3) {
                val n = m xor (1 shl k)
                if (Integer.bitCount(n xor start) == step + 1) out.add(intArrayOf(m, n, k))
            }
        }
        return out.toTypedArray()
    }
}
