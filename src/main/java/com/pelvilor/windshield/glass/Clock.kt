package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Clock on the glass: the local time and the lapse since takeoff as text,
 * and a ring that sweeps through the current hour of flight.
 *
 * Hidden while [takeoff] is null.
 */
class Clock {
    @JvmField var tz: TimeZone? = null   // null means the device's own zone

    companion object {
        const val FADE_MS = 1800L
        private const val HOUR = 3_600_000L
        const val IN_MS = 4000L
        const val OUT_MS = 6000L
        const val SWEEP_MS = 1000L
        const val WRAP_MS = 6500L
    }

    var takeoff: Long? = null        // milliseconds since the epoch
        set(v) {
            if (v == field) return
            field = v
            hourN = -1L              // start the ring afresh on the next tick
            txt1 = ""; txt1Prev = ""; txt2 = ""; txt2Prev = ""
        }

    @JvmField var deg = 0.0          // the lapse's position within the hour
    private var hourN = -1L          // hour the sweep is in; negative means unset
    private var ringR = 0.0

    @JvmField var y = 551.64
    @JvmField var ey = 584.49
    @JvmField var cf = 36.0
    @JvmField var lf = 21.0

    // At the top of the hour the ring fades out, waits, then fades in again
    // from an empty sweep.
    private var wrapAt = 0L
    private var textAt = 0L
    private var txt1 = ""; private var txt2 = ""            // time of day, lapse since takeoff
    private var txt1Prev = ""; private var txt2Prev = ""    // what the two were before that

    private var swingFrom = 0.0
    private var swingTo = 0.0
    private var swingAt = 0L

    private var ringFrom = 1.0f
    private var ringTo = 1.0f
    private var ringAt = 0L
    private var ringDur = 0L

    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
    }
    private val add = PorterDuffXfermode(PorterDuff.Mode.ADD)

    /** Swept angle for this frame. */
    internal fun shown(now: Long): Double {
        val dt = now - swingAt
        if (dt >= SWEEP_MS) return swingTo
        // Moves linearly from swingFrom to swingTo across SWEEP_MS.
        return swingFrom + (swingTo - swingFrom) * dt / SWEEP_MS
    }

    /**
     * Setting swingAt to 0 makes shown() treat the sweep as long finished.
     */
    private fun snap(deg: Double) { swingFrom = deg; swingTo = deg; swingAt = 0L }

    fun hm(ms: Long): String {
        // HH with Locale.UK gives 24-hour time with plain digits. A new formatter on each call
        // picks up any change to tz.
        val format = SimpleDateFormat("HH:mm", Locale.UK)
        format.timeZone = tz ?: TimeZone.getDefault()
        return format.format(Date(ms))
    }

    private fun pad(n: Long) = if (n < 10) "0$n" else n.toString()

    /**
     * With no fade running (ringDur 0), the alpha is ringTo.
     */
    private fun alphaAt(now: Long): Float =
        if (ringDur <= 0) ringTo else
            ringFrom + (ringTo - ringFrom) * Picture.ease((now - ringAt).toDouble() / ringDur).toFloat()

    /** Fade from wherever the alpha is now. */
    private fun fade(toA: Float, now: Long, over: Long) {
        // Starting from the current alpha avoids a jump when one fade cuts into another.
        ringFrom = alphaAt(now); ringTo = toA; ringAt = now; ringDur = over
    }

    /** Returns true when there is no takeoff and nothing to show. */
    fun tick(now: Long, r: Double): Boolean {
        // Clearing hourN means the next takeoff starts the ring with a snap.
        val start = takeoff ?: run { hourN = -1L; return true }

        // A takeoff later than now counts as no time elapsed.
        val elapsed = max(0L, now - start)
        val hourTicks = elapsed / HOUR
        val minTicks = elapsed / 60_000
        // The lapse's place in the hour as an angle: 90 minutes after takeoff is 30 minutes into
        // the hour, which gives 180 degrees.
        deg = (elapsed % HOUR).toDouble() / HOUR * 360
        val day = hm(now)
        // Hours are not wrapped at 24, so 125 minutes reads T+02:05 and 1500 minutes reads
        // T+25:00.
        val lapse = "T+" + pad(minTicks / 60) + ":" + pad(minTicks % 60)
        if (day != txt1 || lapse != txt2) {
            if (txt1.isNotEmpty()) {       // the first figure has nothing to fade from
                txt1Prev = txt1; txt2Prev = txt2; textAt = now
            }
            txt1 = day; txt2 = lapse
        }
        // On the first tick with this takeoff, or when the radius changes, the ring jumps straight
        // to place without a sweep. If the lapse is within 0.05 degrees of the top of the hour
        // (half a second), the ring starts hidden.
        if (hourN < 0 || r != ringR) {
            ringR = r; hourN = hourTicks; wrapAt = 0L
            ringDur = 0L; ringTo = if (deg < 0.05) 0f else 1f
            snap(deg); return false
        }

        // The hour has rolled over. While wrapAt is set, ringDraw shows the full circle as it
        // fades out over OUT_MS.
        if (hourTicks != hourN) {
            hourN = hourTicks; wrapAt = now
            fade(0f, now, OUT_MS); return false
        }

        if (wrapAt != 0L) {
            // WRAP_MS outlasts OUT_MS by 500 ms, so the ring stays fully out for that long before
            // it returns.
            if (now - wrapAt < WRAP_MS) return false
            wrapAt = 0L
            // Zero the alpha first so the fade-in starts from exactly 0, not from wherever the
            // eased fade-out ended.
            ringFrom = 0f; ringTo = 0f; ringDur = 0L
            fade(1f, now, IN_MS)
            snap(deg)
            return false
        }

        // This covers a ring that started hidden near the top of the hour.
        if (ringTo != 1f) fade(1f, now, IN_MS)

        // never sweep backwards; step forward once the previous sweep has landed
        if (deg < swingTo) {
            snap(deg)
        } else if (now - swingAt >= SWEEP_MS && deg - swingTo > 0.001) {
            swingFrom = swingTo
            swingTo = deg
            swingAt = now
        }
        return false
    }

    /** True while any of this animates. */
    fun moving(now: Long, labels: Boolean): Boolean {
        if (takeoff == null) return false
        if (labels && now - textAt < FADE_MS) return true
        // Counts as moving for the whole wrap wait, even after the ring has faded out.
        return (ringDur > 0L && now - ringAt < ringDur) || wrapAt != 0L || now - swingAt < SWEEP_MS
    }

    fun lay(phone: Boolean, f: Double, fg: Double) {
        cf = if (phone) 36.0 else 26.0
        lf = if (phone) 21.0 else 11.0
        // With fg + f = 50 on a phone, 500 + 25 + 26.64 gives 551.64, and ey = 551.64 + 10.8 +
        // 22.05 = 584.49.
        y = 500 + fg * 0.5 + f * 0.5 + 0.74 * cf
        ey = y + cf * 0.3 + lf * 1.05
    }

    private fun fonts(phone: Boolean) {
        big.typeface = Picture.cond
        big.textSize = cf.toFloat()
        big.letterSpacing = 0.02f
        small.typeface = Picture.mono
        small.textSize = lf.toFloat()
        small.letterSpacing = if (phone) 0.06f else 0.12f
    }

    /**
     * Centred on x = 500 and 1.9 cf wide, running from above the time text to 4 below the lapse
     * line.
     */
    fun reserve(): DoubleArray =
        doubleArrayOf(500 - cf * 0.95, y - 0.8 * cf, 500 + cf * 0.95, ey + 4)

    fun boxes(phone: Boolean): List<DoubleArray> {
        fonts(phone)
        val list = ArrayList<DoubleArray>()

        fun box(paint: Paint, s: String, at: Double) {
            if (s.isEmpty()) return
            // measure without spacing, then add it per letter
            val spacing = paint.letterSpacing
            paint.letterSpacing = 0f
            // For "12:34" at size 36 with spacing 0.02, this adds 5 × 0.72 = 3.6.
            val w = paint.measureText(s).toDouble() + s.length * spacing * paint.textSize
            paint.letterSpacing = spacing
            val fm = paint.fontMetrics
            list.add(doubleArrayOf(500 - w / 2, fm.ascent + at, 500 + w / 2, at + fm.descent))
        }

        if (takeoff != null) {
            box(big, txt1, y)
            box(small, txt2, ey)
        }
        return list
    }

    fun ringDraw(c: Canvas, M: Mat, now: Long) {
        // hourN < 0 means no tick yet for this takeoff, so ringR may not be set.
        if (takeoff == null || hourN < 0) return
        val alpha = alphaAt(now)
        if (alpha < 0.003f) return
        val sweep = if (wrapAt != 0L) 360.0 else shown(now)
        if (sweep < 0.001) return
        c.save()
        val matrix = Matrix()
        // Uses the first three values of M.p as a symmetric linear map. The translation column
        // keeps the point (500, 500) fixed.
        matrix.setValues(floatArrayOf(
            M.p[0].toFloat(), M.p[1].toFloat(), (500.0 - M.p[0] * 500.0 - M.p[1] * 500.0).toFloat(),
            M.p[1].toFloat(), M.p[2].toFloat(), (500.0 - M.p[1] * 500.0 - M.p[2] * 500.0).toFloat(),
            0f, 0f, 1f))
        c.concat(matrix)
        ring.color = Picture.col(Picture.ACC, alpha)
        val rr = ringR.toFloat()
        // Starts at -90 degrees, the top, and sweeps clockwise.
        c.drawArc(RectF(500 - rr, 500 - rr, 500 + rr, 500 + rr), -90f, sweep.toFloat(), false, ring)
        c.restore()
    }

    fun textDraw(c: Canvas, phone: Boolean, lab: Float, now: Long) {
        if (takeoff == null || lab < 0.003f) return
        fonts(phone)
        val f = Picture.ease((now - textAt).toDouble() / FADE_MS).toFloat()
        // No mixing happens until a figure has changed at least once.
        val mixing = f < 1f && txt1Prev.isNotEmpty()

        // while mixing, the old figure fades out as the new one fades in, added together
        fun put(cur: String, old: String, paint: Paint, at: Double) {
            // Shifts left by half of one letter's spacing, matching box(), which counts spacing
            // once per letter.
            val x = 500 - paint.letterSpacing * paint.textSize / 2
            if (mixing && old != cur) {
                // ADD sums the two figures, so their alphas, 1 - f and f, add back up to full
                // where the glyphs overlap.
                paint.xfermode = add
                paint.color = Picture.col(Picture.CUR, Picture.TEXT_A * lab * (1 - f))
                c.drawText(old, x, at.toFloat(), paint)
                paint.color = Picture.col(Picture.CUR, Picture.TEXT_A * lab * f)
                c.drawText(cur, x, at.toFloat(), paint)
                paint.xfermode = null
            } else {
                paint.color = Picture.col(Picture.CUR, Picture.TEXT_A * lab)
                c.drawText(cur, x, at.toFloat(), paint)
            }
        }

        // The layer keeps ADD working against the two figures only, not against what was drawn
        // before.
        if (mixing) c.saveLayer(0f, 0f, 1000f, 1000f, null)
        put(txt1, txt1Prev, big, y)
        put(txt2, txt2Prev, small, ey)
        if (mixing) c.restore()
    }

    fun figures(): List<String> = listOf(txt1, txt2)
}
