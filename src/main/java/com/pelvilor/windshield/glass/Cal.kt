/*
 * Decides whether on should be set by comparing a device pose, given as three Euler angles, with
 * an attitude integrated from gyro rates that starts at that same pose, and derives a fade level
 * from the result. Callers feed pose() and gyro() repeatedly; gyro() needs a pose no older than
 * 500 ms, integrates for at least 15 s, then judges drift, tilt and rotation and restarts
 * integration. Suspicious windows set dead, which stops gyro() until reset(). alpha() turns on,
 * its age and labels into a fade target and duration for Fade.
 */
package com.pelvilor.windshield.glass

import kotlin.math.*

class Cal {
    private val fade = Fade()
    
    @JvmField var on = false
    private var onAt = 0L
    private var refMatrix: Array<DoubleArray>? = null
    private var originMatrix: Array<DoubleArray>? = null
    // Once true, gyro() drops every sample until reset().
    @JvmField var dead = false
    @JvmField var calm = false
    // Yaw in degrees between the pose and the integrated attitude from the latest judged window;
    // NaN until one is judged.
    @JvmField var last = Double.NaN
    // Up to six 0/1 marks, one per recorded window, 1 when that yaw exceeded 9 degrees.
    private var history = ArrayList<Int>()
    private var poseAt = 0L
    private var attitude: Array<DoubleArray>? = null
    private var gyroAt = 0L
    // Summed absolute rotation per axis, in radians, since integration restarted.
    private var turn = DoubleArray(3)
    private var turnAt = 0L
    private var fast = false
    private var sampleAt = 0L
    // axisF and angleF follow the pose's third row, axisP and angleP the integrated one, sampled
    // every 250 ms; angles are in degrees.
    private var axisF: DoubleArray? = null
    private var angleF = 0.0
    private var axisP: DoubleArray? = null
    private var angleP = 0.0
    // Only reset() sets this back to zero, so the second suspicious window since reset() sets
    // dead.
    private var suspect = 0

    // Only a change records onAt, so repeated set(true) keeps the start time that alpha() and
    // nextAt() measure from.
    fun set(v: Boolean, wall: Long) {
        if (on == v) return
        on = v
        if (on) onAt = wall
    }

    fun reset() {
        on = false
        suspect = 0
        gyroAt = 0
        attitude = null
        refMatrix = null
        history.clear()
        dead = false
        last = Double.NaN
    }

    // Time at which alpha() treats on as settled; 0 when off.
    fun nextAt(): Long = if (on) onAt + REST_MS else 0L

    fun pose(al: Double, be: Double, ga: Double, now: Long) {
        refMatrix = mat(al, be, ga)
        poseAt = now
    }

    fun gyro(rr: DoubleArray?, now: Long, wall: Long) {
        val g = refMatrix
        if (dead || g == null || rr == null || rr.size < 3) {
            attitude = null
            return
        }
        // the pose must be recent for the gyro sample to be usable
        if (now - poseAt > 500) {
            attitude = null
            return
        }

        // A gap over 0.25 s or a clock going back restarts integration; a zero gap gives theta 0
        // and avg NaN, which the moved check below counts as moving.
        val dt = (now - gyroAt) / 1000.0
        gyroAt = now
        var p = attitude
        if (p == null || dt > 0.25 || dt < 0.0) {
            // start integrating again from the current pose
            p = Array(3) { g[it].copyOf() }
            attitude = p
            // originMatrix keeps the starting pose so later drift can be measured against it.
            originMatrix = g
            turnAt = now
            fast = false
            turn.fill(0.0)
            sampleAt = now
            angleP = 0.0
            angleF = 0.0
            axisP = g[2]
            axisF = g[2]
            // This seeding sample's rates are not integrated.
            return
        }

        // rr is read as degrees per second and turned into a rotation vector in radians, with its
        // axes reordered so rr[0] becomes z.
        val rx = rr[1] * DEG * dt
        val ry = rr[2] * DEG * dt
        val rz = rr[0] * DEG * dt
        val theta = sqrt(rx * rx + ry * ry + rz * rz)
        val avg = theta / dt
        // Once any step exceeds 500 deg/s, fast stays true until integration restarts.
        if (avg > 500 * DEG) fast = true
        
        turn[0] = turn[0] + abs(rx)
        turn[1] = turn[1] + abs(ry)
        turn[2] = turn[2] + abs(rz)

        if (theta > 1e-9) {
            // rotation matrix of this step (Rodrigues), applied to the integrated attitude
            val s = sin(theta) / theta
            val c = (1 - cos(theta)) / (theta * theta)
            val r = arrayOf(
                doubleArrayOf(1 - c * (ry * ry + rz * rz), c * rx * ry - s * rz, c * rx * rz + s * ry),
                doubleArrayOf(c * rx * ry + s * rz, 1 - c * (rx * rx + rz * rz), c * ry * rz - s * rx),
                doubleArrayOf(c * rx * rz - s * ry, c * ry * rz + s * rx, 1 - c * (rx * rx + ry * ry))
            )
            val n = Array(3) { DoubleArray(3) }
            for (r0 in 0 until 3) {
                for (c0 in 0 until 3) {
                    // Right-multiplying applies each step in the device's own frame.
                    n[r0][c0] = attitude!![r0][0] * r[0][c0] + attitude!![r0][1] * r[1][c0] + attitude!![r0][2] * r[2][c0]
                }
            }
            attitude = n
        }

        // accumulate how far the pose and the integrated attitude have tilted
        if (now - sampleAt >= 250) {
            // Each sample adds only the tilt since the previous sample, so these sums measure path
            // length, not net tilt.
            angleF += angle(g[2], axisF!!)
            angleP += angle(attitude!![2], axisP!!)
            axisF = g[2]
            axisP = attitude!![2]
            sampleAt = now
        }

        val since = (now - turnAt) / 1000.0
        val sum = turn[0] + turn[1] + turn[2]
        if (on) {
            // Example: turns of 3, 4 and 2.5 radians give two axes over 2 and a sum of 9.5, so on
            // is cleared and integration restarts.
            val big = turn.count { it > 2 }
            if (big >= 2 && sum > 9.0) {
                set(false, wall)
                history.clear()
                attitude = null
                return
            }
        }

        // Judging waits 15 s after a restart, or 25 s while the current step turns faster than 30
        // deg/s.
        val guarded = since < 15 || (avg > 30 * DEG && since < 25)
        if (guarded) return

        val origin = originMatrix!!
        val awayF = yaw(g, attitude!!)
        val LF = lean(g, attitude!!)
        val LR = lean(g, origin)
        val side = yaw(g, origin)
        val fsp = yaw(attitude!!, origin)

        val moved = fast || !(avg <= 30 * DEG)
        // Exactly zero means no nonzero rate was integrated in the whole window.
        val still = sum == 0.0
        // Clearing attitude makes the next sample restart integration, so each judged window
        // starts fresh.
        attitude = null
        last = awayF

        if (!moved) {
            if (still) {
                suspect++
                if (suspect >= 2) {
                    dead = true
                    set(false, wall)
                }
                return
            }
            
            // Fails only when the pose tilted over 25 degrees in total and the gyro's tilt is
            // below half or above twice that; 40 against 15 fails, 40 against 30 passes.
            val agreed = !(angleF > 25) || !(angleP < angleF * 0.5 || angleP > 2 * angleF)
            if (!agreed) {
                if (++suspect >= 2) { dead = true; set(false, wall) }
                return
            }

            // Suspicious when the pose leaned over 15 degrees from the start and the gyro
            // disagrees by over half that, or when both yaws exceed 20 degrees in opposite
            // directions.
            val airborne = (LR > 15 && LF > LR * 0.5) ||
                    (abs(fsp) > 20 && abs(side) > 20 && fsp * side < 0)
            if (airborne) {
                if (++suspect >= 2) { dead = true; set(false, wall) }
                return
            }

            // More than 6 degrees of tilt disagreement skips the window without recording a mark.
            if (LF > 6) return

            history.add(if (abs(awayF) > 9) 1 else 0)
            if (history.size > 6) history.removeAt(0)
            // Example: marks 0,1,0,1 sum to 2 and set on; six zero marks clear it; anything else
            // leaves on unchanged.
            val drive = abs(awayF) > 20 || history.sum() >= 2
            if (drive) {
                set(true, wall)
            } else if (history.size >= 6 && !history.any { it != 0 }) {
                set(false, wall)
            }
        }
    }

    fun alpha(wall: Long, labels: Boolean): Float {
        // Example: 60 s after turning on, target is 1 with FADE_MS; after 180 s, target is 1 with
        // LAB_IN_MS only when labels, else 0 with FADE_MS; calm always picks CALM_MS.
        val settled = on && wall - onAt >= REST_MS
        var target = if (on && (!settled || labels)) 1f else 0f
        val tau = when {
            calm -> CALM_MS
            target == 1f && settled -> LAB_IN_MS
            else -> FADE_MS
        }
        fade.set(target, tau, wall)
        return fade.value(wall)
    }

    fun moving(wall: Long): Boolean = fade.moving(wall)

    companion object {
        const val REST_MS = 180_000L
        const val FADE_MS = 8_000L
        const val CALM_MS = 1200L
        const val LAB_IN_MS = 800L

        // degrees to radians
        private const val DEG = RAD

        // Builds Rz(al)·Rx(be)·Ry(ga) from degrees; its third row is [-cos be sin ga, sin be, cos
        // be cos ga].
        @JvmStatic
        fun mat(al: Double, be: Double, ga: Double): Array<DoubleArray> {
            val r1 = al * DEG
            val r2 = be * DEG
            val r3 = ga * DEG
            val ca = cos(r1); val sa = sin(r1)
            val cb = cos(r2); val sb = sin(r2)
            val cg = cos(r3); val sg = sin(r3)
            return arrayOf(
                doubleArrayOf(ca * cg - sa * sb * sg, -cb * sa, ca * sg + cg * sa * sb),
                doubleArrayOf(cg * sa + ca * sb * sg, ca * cb, sa * sg - ca * cg * sb),
                doubleArrayOf(-cb * sg, sb, cb * cg)
            )
        }

        // rotation between the two frames about their z axis, in degrees
        @JvmStatic
        fun yaw(A: Array<DoubleArray>, B: Array<DoubleArray>): Double {
            // atan2 of cross and dot terms of the first two rows gives a signed angle in (-180,
            // 180]; identical frames give atan2(0, 2) = 0.
            val a0 = A[0]; val a1 = A[1]
            val b0 = B[0]; val b1 = B[1]
            return atan2(
                a1[0] * b0[0] + a1[1] * b0[1] + a1[2] * b0[2] - a0[0] * b1[0] - a0[1] * b1[1] - a0[2] * b1[2],
                a0[0] * b0[0] + a0[1] * b0[1] + a0[2] * b0[2] + a1[0] * b1[0] + a1[1] * b1[1] + a1[2] * b1[2]
            ) / DEG
        }

        // angle between the z axes of the two frames, in degrees
        @JvmStatic
        fun lean(A: Array<DoubleArray>, B: Array<DoubleArray>): Double = angle(A[2], B[2])

        // The dot product is clamped because rounding can push it just past ±1, where acos returns
        // NaN.
        private fun angle(a: DoubleArray, b: DoubleArray): Double =
            acos(max(-1.0, min(1.0, a[0] * b[0] + a[1] * b[1] + a[2] * b[2]))) / DEG
    }
}
