package com.pelvilor.windshield.glass

import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.pow

class Glass {

    /** declination added to every magnetic heading */
    var dec = 0.0

    var live = false
    /** critically damped balls; shake is ignored */
    var calm = false

    val big = Ball()
    val small = Ball()
    /** rest position both balls are pulled toward; shake rides on it. null → centre */
    var ax: Double? = null
    var ay: Double? = null
    var shx = 0.0
    var shy = 0.0

    private var headSin = 0.0
    private var headCos = 0.0
    private var seen = 0L
    /** smoothed heading (0–360) the balls aim at */
    var aim: Double? = null
    /** level 0–1 that sets the target mass; null → mass 1 */
    var level: Double? = null
    /** effective mass; >1 slows both balls */
    var heavy = 1.0
    var upZSign = 1.0

    /** rotation of the chosen ball combined with its tilt matrix (tilt capped at 50°) */
    fun mat(sm: Boolean = false): Mat {
        val b = if (sm) small else big
        val rad = (b.shown ?: 0.0) * RAD
        val cos = Math.cos(rad)
        val sin = Math.sin(rad)
        val tx = b.tx
        val ty = -b.ty
        val r2 = tx * tx + ty * ty
        // Below r2 = 1e-9 this skips a 0/0, and f = 0 leaves inv as the identity.
        val f = if (r2 > 1e-9) (1 - Math.cos(Math.min(1.0, Math.sqrt(r2)) * (50 * RAD))) / r2 else 0.0
        val inv = doubleArrayOf(1.0 - f * tx * tx, -f * tx * ty, 1.0 - f * ty * ty)
        return Mat(
            inv[0] * cos - inv[1] * sin, inv[1] * cos - inv[2] * sin,
            inv[0] * sin + inv[1] * cos, inv[1] * sin + inv[2] * cos, inv,
        )
    }

    /** rotates a point around the (500, 500) centre with the big ball's matrix */
    fun rot(x: Double, y: Double): DoubleArray {
        val dx = x - 500
        val dy = y - 500
        val m = mat()
        return doubleArrayOf(m.a * dx + 500 + m.c * dy, 500 + m.b * dx + m.d * dy)
    }

    fun proj(cx: Double = 500.0, cy: Double = 500.0, sm: Boolean = false): Proj {
        val b = if (sm) small else big
        val m = mat(sm)
        val tx = b.tx
        val ty = -b.ty
        val r = Math.sqrt(tx * tx + ty * ty)
        val ang = Math.min(1.0, r) * (50 * RAD)
        // At rest (r ≤ 1e-6) this avoids 0/0: s = 0 and c = 1.
        val s = if (r > 1e-6) Math.sin(ang) / r else 0.0
        val c = if (r > 1e-6) Math.cos(ang) else 1.0
        val rad = (b.shown ?: 0.0) * RAD
        return Proj(cx, cy, m, tx, ty, s, Math.cos(rad), Math.sin(rad), s * r, c)
    }

    /** device orientation (alpha, beta, gamma in degrees) on a screen rotated by [screen]°:
     *  @return heading (NaN when it can't be read) followed by the screen's up vector */
    fun pose(al: Double, be: Double, ga: Double, screen: Int): DoubleArray {
        // rotate a vector's x/y into screen coordinates
        fun scr(c: Double, s: Double, x: Double, y: Double, z: Double): DoubleArray =
            doubleArrayOf(x * c - y * s, x * s + y * c, z)

        // component of v along the flipped forward axis
        fun top(f: DoubleArray, up: Double, c: Double, s: Double, v: DoubleArray): Double {
            val k = (f[0] * v[0] + f[1] * v[1] + f[2] * v[2]) / (1 + up)
            return (up * v[1] + f[2] * v[0] - f[0] * v[2] + f[1] * k) * c -
                (v[2] * up + f[0] * v[1] - f[1] * v[0] + f[2] * k) * s
        }

        val a = al * RAD
        val b = be * RAD
        val g = ga * RAD
        val ca = Math.cos(a)
        val sa = Math.sin(a)
        val cb = Math.cos(b)
        val sb = Math.sin(b)
        val cg = Math.cos(g)
        val sg = Math.sin(g)
        val sr = wrap(screen.toDouble()) * RAD
        val ss = Math.sin(sr)
        val cs = Math.cos(sr)
        val cacg = ca * cg
        val ncb = -cb
        val cgsa = cg * sa
        val x = scr(cs, ss, cacg - sa * sb * sg, ncb * sa, cgsa * sb + ca * sg)
        val y = scr(cs, ss, cgsa + ca * sb * sg, ca * cb, sa * sg - cacg * sb)
        val z = scr(cs, ss, ncb * sg, sb, cb * cg)
        // smoothstep flip as the screen turns face down
        val t = Math.max(0.0, -z[2])
        // Smoothstep of t = max(0, −z): z = −0.5 gives 0.5, a 90° flip, and z = −1 gives the full
        // 180°; a face-up screen gets no flip.
        val flip = t * t * (3 - 2 * t) * 180 * RAD
        val sf = Math.sin(flip)
        val cf = Math.cos(flip)
        val up = z[1] * sf + z[2] * cf
        val fwd = doubleArrayOf(z[1] * cf - z[2] * sf, -z[0] * cf, z[0] * sf)
        // When up nears −1 the division by (1 + up) inside top would blow up, so the heading is
        // reported as NaN while the up vector is still returned.
        if (1 + up < 0.03) return doubleArrayOf(Double.NaN, z[0], z[1], z[2])
        return doubleArrayOf(
            wrap(atan2(top(fwd, up, cf, sf, x), top(fwd, up, cf, sf, y)) / RAD), z[0], z[1], z[2],
        )
    }

    /** low-passes the lean vector; re-anchors once it drifts more than 0.02 */
    fun lean(x: Double, y: Double, now: Long) {
        val dt = if (lastTime != 0L) minOf(1.0, (now - lastTime) / 1000.0) else 1.0
        // 150 ms time constant: dt = 0.016 gives k ≈ 0.10. dt is capped at 1 s, and gaps over 3 s
        // restart from the raw sample.
        val k = 1 - Math.exp(-dt / 0.150)
        if (lastTime != 0L && now - lastTime <= 3000) {
            filtX += (x - filtX) * k; filtY += (y - filtY) * k
        } else { filtX = x; filtY = y }
        lastTime = now
        val ax = this.ax; val ay = this.ay
        // 0.0004 is 0.02 squared, so no square root is needed.
        if (ax == null || ay == null || (filtX - ax) * (filtX - ax) + (filtY - ay) * (filtY - ay) > 0.0004) {
            this.ax = filtX; this.ay = filtY
        }
    }
    private var filtX = 0.0; private var filtY = 0.0; private var lastTime = 0L

    /** low-passes the true heading (magnetic + [dec]) as a unit vector */
    fun heading(mag: Double, now: Long) {
        live = true
        val dt = if (seen != 0L) minOf(1.0, (now - seen) / 1000.0) else 1.0
        val k = 1 - Math.exp(-dt / 0.150)
        val mn = wrap(mag + dec)
        if (seen != 0L && now - seen <= 3000) {
            // Filtering sin and cos instead of the angle keeps the wrap harmless: headings 359°
            // and 1° blend toward 0°, not 180°.
            headSin += (Math.sin(mn * RAD) - headSin) * k; headCos += (Math.cos(mn * RAD) - headCos) * k
        }
        else { headSin = Math.sin(mn * RAD); headCos = Math.cos(mn * RAD) }
        seen = now
        val m = wrap(atan2(headSin, headCos) / RAD)
        // changes of 1.5° or less leave the aim alone
        val a = aim
        if (a == null || Math.abs(diff(m, a)) > 1.5) aim = m
    }

    /** low-passed jolt with a dead zone; @return true while it hasn't died out */
    fun shake(x: Double, y: Double): Boolean {
        if (calm) { shx = 0.0; shy = 0.0; return false }
        shx += (shakeDz(x) - shx) * 0.35
        shy += (shakeDz(y) - shy) * 0.35
        // Zeroing exactly lets step test shx == 0.0 for rest.
        if (Math.abs(shx) < 0.002 && Math.abs(shy) < 0.002) {
            shx = 0.0; shy = 0.0; return false
        }
        return true
    }
    private fun shakeDz(d: Double): Double {
        val v = d.coerceIn(-6.0, 6.0)
        // The dead zone is subtracted, so output starts at 0 past ±0.5: x = 3 gives (3 − 0.5) /
        // 9.81 ≈ 0.255, and x = 10 is clamped to 6, giving ≈ 0.561.
        return if (Math.abs(v) < 0.5) 0.0 else (v - (if (v > 0) 0.5 else -0.5)) / 9.81
    }

    /** anchors on a device tilt of 0…90° */
    fun tilt(deg: Double) { val c = deg.coerceIn(0.0, 90.0); ax = 0.0; ay = Math.sin(c * RAD); if (aim == null) aim = 0.0 }

    /** snap both balls to the aim */
    fun settle() {
        val a = aim ?: 0.0
        ballStep(big, BIG, a, 0.0, snap = true); ballStep(small, SMALL, a, 0.0, snap = true)
    }

    /** advances both balls; @return true when there is no aim, or both rest on it with no shake */
    fun step(dt: Double): Boolean {
        // Without an aim the balls are left untouched and the call reports done.
        val a = aim ?: return true
        // ease the mass toward the level's weight
        val vp = weight(level)
        // The mass eases with a 120 s time constant and snaps once within 1e-4, so it can reach
        // the target exactly.
        heavy += (vp - heavy) * (1 - Math.exp(-dt / BAT_GLIDE))
        if (Math.abs(vp - heavy) < 1e-4) heavy = vp
        val bigDone = ballStep(big, BIG, a, dt, false)
        val smallDone = ballStep(small, SMALL, a, dt, false)
        return bigDone && smallDone && shx == 0.0 && shy == 0.0
    }

    private fun ballStep(b: Ball, k: BallK, a: Double, dt: Double, snap: Boolean): Boolean {
        val ax = this.ax
        val tx = if (ax != null) ax + shx * k.sh else 0.0
        // This relies on ay being set whenever ax is; lean and tilt always set both.
        val ty = if (ax != null) ay!! + shy * k.sh else 0.0
        // A first call or a snap copies the targets, zeroes all velocities and reports not
        // settled.
        if (snap || b.shown == null) {
            b.shown = a; b.qh = a; b.vel = 0.0; b.tx = tx; b.qx = tx; b.ty = ty; b.qy = ty; b.vx = 0.0; b.vy = 0.0; return false
        }
        val depth = if (calm) 1.0 else k.z
        // sub-steps of at most 8 ms
        val n = maxOf(1, ceil(dt / 0.008).toInt())
        val h = dt / n
        // Example: heavy = 2 turns BIG's w of 3.00 into about 2.12.
        val w = k.w / Math.sqrt(heavy) // √mass law
        val gain = 1 - Math.exp(-h / (k.tf * Math.sqrt(heavy)))
        // Spring damping is 2·depth·w, so a depth of 1 (always when calm) is critical damping.
        val w2 = w * w; val damp = 2 * depth * w
        var shown = b.shown!!
        repeat(n) {
            // Two stages: qh eases toward the aim first, then shown springs toward qh; diff makes
            // both take the shorter way across 0/360.
            b.qh = wrap(b.qh + diff(a, b.qh) * gain)
            b.vel += (diff(b.qh, shown) * w2 - damp * b.vel) * h
            shown = wrap(shown + b.vel * h)
            // each ball chases the anchor on its own spring
            b.qx += (tx - b.qx) * gain; b.vx += ((b.qx - b.tx) * w2 - damp * b.vx) * h; b.tx += b.vx * h
            b.qy += (ty - b.qy) * gain; b.vy += ((b.qy - b.ty) * w2 - damp * b.vy) * h; b.ty += b.vy * h
        }
        b.shown = shown
        val settled = Math.abs(diff(shown, a)) < 0.05 && Math.abs(b.vel) < 0.05 &&
            Math.abs(diff(b.qh, a)) < 0.05 && Math.abs(b.tx - tx) < 0.001 &&
            Math.abs(b.ty - ty) < 0.001 && Math.abs(b.vx) < 0.001 &&
            Math.abs(b.vy) < 0.001 && Math.abs(b.qx - tx) < 0.001 && Math.abs(b.qy - ty) < 0.001
        // On settling, values snap exactly onto the targets so the next step starts from exact
        // rest.
        if (settled) { b.shown = a; b.qh = a; b.vel = 0.0; b.tx = tx; b.qx = tx; b.ty = ty; b.qy = ty; b.vx = 0.0; b.vy = 0.0 }
        return settled
    }

    companion object {
        @JvmField val BIG = BallK(3.00, 0.75, 0.12, 0.25)
        @JvmField val SMALL = BallK(4.60, 0.75, 0.07, 0.40)
        const val CPS_MAX = 50.0
        const val BAT_OSM = 22.59
        const val BAT_LEAD = 11.34
        const val BAT_GLIDE = 120.0

        /** mass for a level 0–1: 1 when full, about 2 when empty; null → 1 */
        fun weight(level: Double?): Double =
            if (level != null) (BAT_OSM / BAT_LEAD).pow(1 - maxOf(0.0, minOf(1.0, level))) else 1.0

        /** signed heading difference a − b in (−180, 180] */
        fun diff(a: Double, b: Double): Double { val d = wrap(a - b); return if (d > 180) d - 360 else d }
        /**
         * Kotlin's % keeps the sign of the dividend, hence the shift: wrap(−30) = 330 and
         * wrap(720) = 0.
         */
        fun wrap(a: Double): Double { val r = a % 360; return if (r < 0) r + 360 else r }
    }
}
