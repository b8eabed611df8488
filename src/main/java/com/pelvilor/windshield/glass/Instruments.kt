/*
 * Keeps a ring of round gauges in step with the latest readings and paints them on an Android
 * Canvas. read stores a Readings, settles which gauge ids belong in the ring, pushes each value
 * into per-gauge St state (Tweens, exponential cap easing, wave morphs) and updates age fading.
 * settle is the per-frame upkeep and runs inside draw: minute-boundary refits, the delayed set
 * swap and mask timers. A set change sets outAt; the panel then fades out, swap rebuilds the
 * layout, and panelA fades it back in and clears outAt. moving reports whether any of this
 * animation is still under way.
 */
package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// A ring of round gauges drawn from the latest readings. Gauges join and leave
// the ring as their readings appear and age out; when the set changes the old
// ring fades out, is laid out again and fades back in.
class Instruments {

    /**
     * Picks which branch of body draws the face and where texts puts the value.
     */
    enum class Kind { NEEDLE, WIND, ARC, WAVE, CAP }
    /**
     * soft gauges draw a dashed scale and a thinner accent stroke (1.4 instead of 2.0).
     */
    class G(@JvmField val id: String, @JvmField val lab: String, @JvmField val kind: Kind, @JvmField val soft: Boolean = false)

    // Fixed global order; rendering is a ring in this sequence.
    companion object {
        /**
         * List order is also ring order: gaugeIdsFor keeps it, and layoutGauges places index i at
         * (i + 0.5) * 360 / n degrees.
         */
        @JvmField val GAUGES = listOf(
            G("baro", "Pressure", Kind.NEEDLE), G("wind", "Wind", Kind.WIND),
            G("temp", "Air", Kind.ARC), G("tide", "Sea", Kind.WAVE),
            G("kp", "Kp", Kind.CAP), G("tone", "News tone", Kind.NEEDLE, true),
            G("hush", "Chatter", Kind.ARC, true), G("cloud", "Cloud", Kind.CAP)
        )
        // which source's arrival time dates each gauge
        @JvmField val GAUGE_SRC = mapOf("baro" to "wx", "wind" to "wx", "temp" to "wx", "cloud" to "wx",
            "tide" to "gnd", "kp" to "spc", "tone" to "tone", "hush" to "hush")
        // sky grid drawn on the wind and cap faces
        @JvmField val SKY_GRID = listOf(
            Picture.Line(false, 1.0, true, false, Picture.skRing(0.0, 10.0)),
            Picture.Line(false, 1.0, false, true, Picture.skRib(0.0, 10.0)),
            Picture.Line(false, 1.0, false, true, Picture.skRib(90.0, 10.0))
        )
        /**
         * Face radius in canvas units, shared by the arc box, the face circles and the hole
         * layers.
         */
        const val R = 58.0
        // readings start to fade once older than AGE_DOT and are dropped past AGE_GONE
        const val AGE_DOT = 30 * 60000L
        /**
         * gaugeOld maps age linearly between the two limits, so a reading 75 minutes old gives (75
         * - 30) / 90 = 0.5.
         */
        const val AGE_GONE = 120 * 60000L
        /**
         * Pitch of the age-cell dot grid built by holes.
         */
        const val AGE_CELL = 3.2
        /**
         * Duration of the dot-radius tween; the mask also stays on for this plus 500 ms after a
         * gauge turns young again.
         */
        const val AGE_FILL = 6000L
        /**
         * Duration of value, marker and wave tweens.
         */
        const val MOVE_MS = 9000L
        /**
         * Duration of the liveA brightening tween.
         */
        const val LIVE_MS = 8000L
        /**
         * Length of each half of the panel fade and of the have tween.
         */
        const val PANEL_MS = 5000L
        /**
         * Longer than PANEL_MS, so the ring stays fully faded for 200 ms before swap lays it out
         * again.
         */
        const val SWAP_MS = 5200L
        /**
         * Length of a text or label cross-fade.
         */
        const val FADE_MS = 1800L
        /**
         * Time constant in ms: after 2600 ms a cap has 1/e (about 37%) of its distance left.
         */
        const val CAP_TAU = 2600.0

        // CSS-style cubic-bezier easing: y at the given x, found by 32-step bisection on t.
        fun bez(x1: Double, y1: Double, x2: Double, y2: Double, t: Double): Double {
            // Clamping the ends returns exact 0 and 1 and keeps the bisection inside [0, 1].
            if (t <= 0.0) return 0.0
            if (t >= 1.0) return 1.0
            fun c(p0: Double, p1: Double, s: Double): Double {
                val u = 1 - s
                // Bernstein form of one coordinate whose end points are 0 and 1: 3s(1-s)²·p0 +
                // 3s²(1-s)·p1 + s³.
                return p0 * 3 * s * u * u + 3 * p1 * s * s * u + s * s * s
            }
            var lo = 0.0; var hi = 1.0; var m = t // smallest t with bezierX(t) >= x
            // The first probe is at t itself, then the bracket halves 32 times; this relies on the
            // x curve rising, which holds because every caller passes x controls in [0, 1].
            repeat(32) { if (c(x1, x2, m) < t) lo = m else hi = m; m = (lo + hi) / 2 }
            return c(y1, y2, m)
        }
        // Easing with control points (0.45, 0.0) and (0.25, 1.0).
        fun swing(t: Double) = bez(0.45, 0.0, 0.25, 1.0, t)
        // CSS "ease" = cubic-bezier(0.25, 0.1, 0.25, 1).
        fun easeCss(t: Double) = bez(0.25, 0.1, 0.25, 1.0, t)
        // CSS "ease-in-out" = cubic-bezier(0.42, 0, 0.58, 1).
        fun inOut(t: Double) = bez(0.42, 0.0, 0.58, 1.0, t)
        // Cubic ease-in-out.
        fun cubicInOut(x: Double) = if (x < 0.5) 4 * x * x * x else 1 - Math.pow(-2 * x + 2, 3.0) / 2

        // One decimal place, half away from zero; negatives that round to zero keep their sign.
        fun fixed1(x: Double): String {
            // BigDecimal(Double) takes the exact binary value, so 0.15, stored just below, rounds
            // to 0.1 while 0.25 rounds to 0.3.
            val r = BigDecimal(x).setScale(1, RoundingMode.HALF_UP).toPlainString()
            // For example -0.04 becomes "0.0" and is returned as "-0.0".
            return if (x < 0 && !r.startsWith("-")) "-$r" else r
        }
        // Like JS number printing: integral values print without a ".0".
        fun js(x: Double): String =
            if (x == floor(x) && abs(x) < 1e15) x.toLong().toString() else x.toString()
        /**
         * Halves go up, so 2.5 gives 3 and -2.5 gives -2.
         */
        fun jsRound(x: Double) = floor(x + 0.5) // JS Math.round
    }

    // curve: which easing curve drives this tween's progress
    class Tween(v: Double, private val ms: Long, private val curve: (Double) -> Double) {
        /**
         * from and to are the ends of the current run; from == to means the tween is at rest.
         */
        var from = v
        var to = v
        var t0 = 0L
        /**
         * With ms 9000, from 0, to 60 and t0 1000, now 5500 gives 60 * curve(0.5).
         */
        fun at(now: Long): Double {
            // The ms check also keeps a zero duration from dividing by zero.
            if (ms <= 0 || now - t0 >= ms) return to
            return from + (to - from) * curve((now - t0) / ms.toDouble())
        }
        /**
         * A retarget starts from the current eased value, so a change mid-run has no jump; an
         * unchanged target is ignored so a repeated reading does not restart the clock.
         */
        fun go(v: Double, now: Long, snap: Boolean) {
            if (snap) { from = v; to = v; t0 = 0L; return }
            if (v != to) { from = at(now); to = v; t0 = now }
        }
        /**
         * Goes false once ms has passed even though from and to stay different.
         */
        fun moving(now: Long) = from != to && now - t0 < ms
    }

    // per-gauge drawing state
    class St(@JvmField val g: G) {
        /**
         * Centre in the 1000-unit layout space, set by layoutGauges.
         */
        @JvmField var x = 0.0; @JvmField var y = 0.0 // ring position (clockwise from 12)
        /**
         * Scales the gauge layer: lightGauge raises it to 1 and stand drops it back to 0.35 when a
         * reading is lost.
         */
        @JvmField val liveA = Tween(0.35, LIVE_MS) { easeCss(it) }
        /**
         * Seat opacity between 0 and 1, read by draw only in whole mode.
         */
        @JvmField val have = Tween(0.0, PANEL_MS) { easeCss(it) }
        @JvmField val v = Tween(0.0, MOVE_MS) { swing(it) } // needle angle / arc fraction / wind angle
        // cap latitude, easing exponentially from capFrom toward capTo
        @JvmField var cap: Double? = null; @JvmField var capTo: Double? = null; var capAt = 0L; var capFrom = 0.0
        @JvmField var wave: Array<DoubleArray>? = null  // [[x,y]...] sea-level curve points
        /**
         * waveFrom is the curve being morphed away from and waveAt the time the morph began.
         */
        var waveFrom: Array<DoubleArray>? = null; var waveAt = 0L
        /**
         * Written on every CAP frame with the projected loop points.
         */
        @JvmField var ring: List<DoubleArray>? = null
        /**
         * Position of the marker dot on the sea curve.
         */
        @JvmField val dx = Tween(0.0, MOVE_MS) { easeCss(it) }; @JvmField val dy = Tween(0.0, MOVE_MS) { easeCss(it) }
        /**
         * was holds the outgoing text during a cross-fade that began at textAt.
         */
        @JvmField var text = ""; var was = ""; var textAt = 0L
        /**
         * Starts as the gauge's own label; apply relabels the sea gauge with its state.
         */
        @JvmField var lab = g.lab; var labWas = ""; var labAt = 0L
        /**
         * k is the age fraction from gaugeOld; mask clips the body to the age dots until maskOff,
         * when settle may clear it.
         */
        @JvmField var k = 0.0; @JvmField var mask = false; var maskOff = 0L; @JvmField var live = false
        /**
         * Radius of the age dots: 1.6 * 1.5 = 2.4 at age fraction 0, shrinking to 0.72 at 1.
         */
        @JvmField val dotR = Tween(1.6 * 1.5, AGE_FILL) { easeCss(it) }
        /**
         * True until built runs after the first pass, so a new gauge snaps instead of animating.
         */
        var fresh = true

        /**
         * Only y values are blended and x comes from the new curve, so both arrays need the same
         * length; apply sets waveFrom only when they match.
         */
        fun waveNow(now: Long): Array<DoubleArray>? {
            val da = wave ?: return null
            val db = waveFrom ?: return da
            // The clamp at 0 keeps an earlier now from extrapolating backward.
            val p = ((now - waveAt) / MOVE_MS.toDouble()).coerceAtLeast(0.0)
            if (p >= 1.0) return da
            val e = cubicInOut(p)
            return Array(da.size) { k -> doubleArrayOf(da[k][0], db[k][1] + (da[k][1] - db[k][1]) * e) }
        }
        fun capNow(now: Long): Double? {
            val t = capTo
            if (t != null) {
                val c = cap ?: return null
                // capAt of 0 means no easing has started, so the stored latitude stands.
                if (capAt == 0L) return c
                // Easing from 20 to 40, 2600 ms in, gives 40 - 20 * 0.368 ≈ 32.6.
                val v = t + (capFrom - t) * exp(-(now - capAt) / CAP_TAU)
                // Snapping within 0.02 lets capNow equal capTo exactly, which is what moving tests
                // for; a 20-degree move gets there after about 18 seconds.
                return if (abs(t - v) <= 0.02) t else v
            }
            return cap
        }
    }
    /**
     * Shared paints are reset and reconfigured on each use, not allocated per frame.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    // additive blend for cross-fading text
    private val add = PorterDuffXfermode(PorterDuff.Mode.ADD)
    // keeps the gauge body only where the age-cell holes are
    private val dstIn = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    /**
     * Square around the face, used as the oval for the scale arcs.
     */
    private val box = RectF(-R.toFloat(), -R.toFloat(), R.toFloat(), R.toFloat())
    /**
     * One St per shown id in gaugeIds order; layoutGauges replaces the list, so all per-gauge
     * animation state restarts.
     */
    @JvmField var live = listOf<St>()

    private var readings: Readings? = null
    /**
     * When set, every tween snaps and set changes apply at once without the panel fade.
     */
    @JvmField var calm = false
    @JvmField var whole = false   // show every gauge; ones without a reading fade out in place
    /**
     * When non-null, overrides the css stroke scale passed to draw.
     */
    @JvmField var held: Double? = null
    /**
     * Null until the first layout; after that, the ids the live ring was built from.
     */
    private var gaugeIds: List<String>? = null
    /**
     * Non-zero while the panel fade-out, swap and fade-in are in progress.
     */
    private var outAt = 0L
    private var swapped = false
    private var windAngle: Double? = null // last wind angle drawn (diff keeps the sweep short)

    /**
     * Age in ms of the source that dates the gauge; an id with no mapped source, or a source with
     * no arrival time, counts as age 0.
     */
    fun gaugeAge(id: String, now: Long): Long {
        val src = GAUGE_SRC[id] ?: return 0L
        return readings?.got?.get(src)?.let { now - it } ?: 0L
    }
    fun gaugeOld(id: String, now: Long): Double =
        ((gaugeAge(id, now) - AGE_DOT.toDouble()) / (AGE_GONE - AGE_DOT))
            .coerceIn(0.0, 1.0)

    // live means: a reading is present, not yet past the age limit
    fun haveGauge(id: String, now: Long): Boolean {
        // Without readings no gauge counts as live.
        val r = readings ?: return false
        if (gaugeAge(id, now) > AGE_GONE) return false
        // The else branch covers the four wx-dated gauges; each is live whenever wx is present.
        return when (id) {
            "tide" -> r.sea != null; "kp" -> r.kp != null
            "tone" -> r.tone != null; "hush" -> r.hush != null
            else -> r.wx != null
        }
    }

    // every gauge in whole mode, else only those with readings
    private fun gaugeIdsFor(now: Long): List<String> =
        if (whole) GAUGES.map { it.id } else GAUGES.filter { haveGauge(it.id, now) }.map { it.id }

    // in whole mode, fade each gauge toward whether it has a reading
    private fun stand(now: Long) {
        // Outside whole mode a gauge without a reading leaves the set instead.
        if (!whole) return
        for (st in live) {
            val wantLive = haveGauge(st.g.id, now)
            // A fresh gauge or calm mode snaps to the target instead of fading over PANEL_MS.
            st.have.go(if (wantLive) 1.0 else 0.0, now, st.fresh || calm)
            if (!wantLive && st.live) { st.live = false; st.liveA.go(0.35, now, calm) }
        }
    }

    /**
     * Order matters: refit may change the layout before apply fills it, and built comes last so
     * fresh stays true for the whole pass.
     */
    fun read(readings: Readings, now: Long) {
        this.readings = readings
        // first read fills the set before anything is seen
        if (whole && gaugeIds == null) { fill(now); }
        refit(now)
        apply(now); ageDraw(now); built()
    }

    /**
     * In whole mode every id is taken, so this layout needs no readings.
     */
    private fun fill(now: Long) { gaugeIds = gaugeIdsFor(now); layoutGauges(gaugeIds!!) }

    // gauges built in this pass are no longer fresh
    private fun built() { for (st in live) st.fresh = false }

    /**
     * Radius is 400 for three or more gauges and 410 otherwise, around the centre (500, 500).
     */
    private fun layoutGauges(ids: List<String>) {
        val n = ids.size; val radius = if (n >= 3) 400 else 410
        live = ids.mapIndexed { i, id ->
            St(GAUGES.first { it.id == id }).apply {
                // The half step keeps gauges off exact 12 o'clock; for n = 4, i = 0 sits at 45°,
                // about (783, 217).
                val th = (i + 0.5) * 360.0 / n * RAD
                x = 500 + radius * sin(th); y = 500 - radius * cos(th)
            }
        }
    }

    /**
     * Decides whether the ring needs a new set, and either applies it at once in calm mode or
     * starts the timed swap.
     */
    private fun refit(now: Long) {
        val target = gaugeIdsFor(now)
        // The first call lays out directly, with no fade.
        if (gaugeIds == null) { gaugeIds = target; layoutGauges(target); return }
        // While a swap runs, changes wait; settle calls refit again at the next minute.
        if (target == gaugeIds || outAt != 0L) return
        // a gauge that left the set holds the layout until it has aged out
        if (gaugeIds!!.any { it !in target && gaugeAge(it, now) <= AGE_GONE }) return
        if (calm) { gaugeIds = target; layoutGauges(target); apply(now); ageDraw(now); built(); return }
        // Clearing swapped lets swap run once for this fade.
        outAt = now; swapped = false
    }
    // once the old set has faded out, lay out the new one
    private fun swap(now: Long) {
        // Runs once per fade, SWAP_MS after outAt.
        if (outAt == 0L || swapped || now < outAt + SWAP_MS) return
        // Ids are computed again here, so readings that changed during the fade are reflected.
        swapped = true; gaugeIds = gaugeIdsFor(now); layoutGauges(gaugeIds!!)
        apply(now); ageDraw(now); built()
    }
    /**
     * Fades out over PANEL_MS, holds at 0 until SWAP_MS, then fades in over PANEL_MS; 2500 ms
     * after outAt it returns 1 - easeCss(0.5).
     */
    private fun panelA(now: Long): Double {
        if (outAt == 0L) return 1.0
        if (now < outAt + SWAP_MS) return 1 - easeCss(((now - outAt) / PANEL_MS.toDouble()).coerceAtMost(1.0))
        val p = (now - (outAt + SWAP_MS)) / PANEL_MS.toDouble()
        // Clearing outAt ends the swap and lets refit start another.
        if (p >= 1.0) { outAt = 0L; return 1.0 }
        return easeCss(p)
    }

    // a changed text cross-fades from its previous value
    private fun fadeText(st: St, t: String, now: Long) {
        if (st.text == t) return
        // The first text, or any text on a fresh gauge, appears at once with no cross-fade.
        if (st.text.isEmpty() || st.fresh) { st.text = t; st.was = ""; return }
        st.was = st.text; st.text = t; st.textAt = now
    }
    private fun fadeLab(st: St, t: String, now: Long) {
        if (st.lab == t) return
        // Unlike fadeText, a label change cross-fades even from the gauge's initial label.
        st.labWas = st.lab; st.lab = t; st.labAt = now
    }
    private fun lightGauge(st: St, now: Long) {
        if (whole && !haveGauge(st.g.id, now)) return // in the set to fade out
        // A fresh gauge snaps to full opacity; otherwise it brightens over LIVE_MS.
        if (!st.live) { st.live = true; st.liveA.go(1.0, now, st.fresh) }
    }
    // push the current readings into the gauges: angle/fraction, cap, sea wave, labels.
    private fun apply(now: Long) {
        // Each value reaches its gauge only if that gauge is in the live ring; otherwise findGauge
        // returns null and the value is skipped.
        val r = readings ?: return
        r.wx?.let { wx ->
            wx.baro?.let { needleGauge(now, "baro", (it - 1013) / 30.0,
                "${js(it)}" + when (wx.trend) { "rising" -> " ↑"; "falling" -> " ↓"; else -> "" }) }
            findGauge("wind")?.let { w ->
                val dir = wx.windDir; val kt = wx.windKt
                if (dir != null && kt != null) {
                    lightGauge(w, now)
                    val from = windAngle
                    // Adding Glass.diff to the last drawn angle lets the stored angle run past 360
                    // instead of wrapping, so the tween turns from where the arrow was.
                    val a = if (from == null) dir.toDouble() else from + Glass.diff(dir, from)
                    windAngle = a
                    // snap on first show or in calm mode
                    w.v.go(a, now, w.fresh || calm)
                    fadeText(w, "${js(kt)} kt", now)
                }
            }
            // The arc uses Celsius from -10 (empty) to 40 (full), so 15 °C fills half; only the
            // printed number is converted when units is "f".
            wx.tempC?.let { arcGauge(now, "temp", (it + 10) / 50.0,
                "${js(jsRound(if (r.units == "f") it * 9 / 5 + 32 else it))}°") }
            // Full cloud gives asin(0) = 0, the lowest cap latitude, and a clear sky the highest;
            // capGauge then clamps to 0..89.
            wx.cloud?.let { capGauge(now, "cloud", asin(1 - (it / 100.0).coerceIn(0.0, 1.0)) /
                RAD, "${js(it.toDouble())}%") }
        }
        // Kp 0 puts the cap at 66.5 and Kp 9 at 48.05.
        r.kp?.let { capGauge(now, "kp", 66.5 - 2.05 * it, fixed1(it)) }
        // Tone ±3 reaches the needle's ±120° limit; positive values get a "+" sign.
        r.tone?.let { needleGauge(now, "tone", it / 3.0, "${if (it > 0) "+" else ""}${fixed1(it)}") }
        // 80 per second fills the arc.
        r.hush?.let { arcGauge(now, "hush", it / 80.0, "${js(jsRound(it))}/s") }
        findGauge("tide")?.let { tide ->
            r.sea?.let { sea ->
                val base = max(0, sea.i - 12)
                // The window holds up to 25 samples starting 12 before the current index.
                val win = sea.sl.subList(minOf(base, sea.sl.size), minOf(base + 25, sea.sl.size))
                // Windows of four samples or fewer leave the sea gauge as it was.
                if (win.size > 4) {
                    // A flat window would divide by zero, so its span counts as 1.
                    val mn = win.min(); val mx = win.max(); val span = (mx - mn).let { if (it == 0.0) 1.0 else it }
                    // x runs from -46 to 46 and y from 22 at the minimum to -22 at the maximum, so
                    // higher sea is drawn higher.
                    val nextPts = Array(win.size) { i -> doubleArrayOf(-46 + i.toDouble() / (win.size - 1) * 92, 22 - (win[i] - mn) / span * 44) }
                    val cur = tide.waveNow(now)
                    // A curve with a different point count, or a fresh gauge, is replaced outright
                    // instead of morphed.
                    val holding = cur != null && cur.size == nextPts.size && !tide.fresh
                    if (holding) { tide.waveFrom = cur; tide.wave = nextPts; tide.waveAt = now }
                    else { tide.wave = nextPts; tide.waveFrom = null }
                    // The clamp keeps the marker on the last sample when the index lies past the
                    // window's end.
                    val i = minOf(win.size - 1, sea.i - base)
                    tide.dx.go(-46 + i.toDouble() / (win.size - 1) * 92, now, tide.fresh || calm)
                    tide.dy.go(22 - (win[i] - mn) / span * 44, now, tide.fresh || calm)
                    // The number is cleared; the sea state appears in the label instead.
                    lightGauge(tide, now); fadeText(tide, "", now); fadeLab(tide, "Sea ${sea.state}", now)
                }
            }
        }
    }
    private fun findGauge(id: String) = live.firstOrNull { it.g.id == id }
    private fun needleGauge(now: Long, id: String, f: Double, t: String) {
        val st = findGauge(id) ?: return; lightGauge(st, now)
        // ±120° matches the scale arc, which starts at -210° and sweeps 240°, centred on 12
        // o'clock.
        st.v.go(120 * f.coerceIn(-1.0, 1.0), now, st.fresh || calm)
        fadeText(st, t, now)
    }
    private fun arcGauge(now: Long, id: String, f: Double, t: String) {
        val st = findGauge(id) ?: return; lightGauge(st, now)
        st.v.go(f.coerceIn(0.0, 1.0), now, st.fresh || calm); fadeText(st, t, now)
    }
    private fun capGauge(now: Long, id: String, deg: Double, t: String) {
        val st = findGauge(id) ?: return; lightGauge(st, now)
        val d = deg.coerceIn(0.0, 89.0)
        when {
            // The first value sets the latitude with capAt 0, so capNow returns it with no easing.
            st.cap == null -> { st.cap = d; st.capTo = d; st.capAt = 0L }
            // A new target eases from wherever the cap currently is.
            d != st.capTo -> { val v = st.capNow(now) ?: d; st.capFrom = v; st.cap = v
                st.capTo = d; st.capAt = now }
        }
        fadeText(st, t, now)
    }

    private fun ageDraw(now: Long) {
        // Stamping the minute makes settle rerun refit and ageDraw once per minute.
        ageMin = now / 60000
        for (st in live) {
            val o = gaugeOld(st.g.id, now); st.k = o
            // Snaps when nothing is masked and the reading is young, since no dots are showing to
            // animate.
            st.dotR.go(1.6 * (1.5 - 1.05 * o), now, st.fresh || calm || (!st.mask && o == 0.0))
            if (o > 0.0) { st.mask = true; st.maskOff = 0L }
            else if (st.mask && st.maskOff == 0L) st.maskOff = now + AGE_FILL + 500
        }
        stand(now)
    }
    // per-frame upkeep: minute refits, set swaps, mask timers
    private var ageMin = Long.MIN_VALUE
    /**
     * Needs readings; before the first read it does nothing.
     */
    fun settle(now: Long) {
        readings ?: return
        if (now / 60000 != ageMin) { refit(now); ageDraw(now) }
        swap(now)
        for (st in live) if (st.maskOff != 0L && now >= st.maskOff) {
            // The mask is dropped only if the gauge has not aged again meanwhile.
            st.maskOff = 0L; if (st.k == 0.0) st.mask = false
        }
    }
    fun moving(now: Long): Boolean {
        // The whole swap counts as motion, including the 200 ms hold at zero.
        if (outAt != 0L) return true
        return live.any { st ->
            st.have.moving(now) || st.liveA.moving(now) || st.v.moving(now) ||
                st.dx.moving(now) || st.dy.moving(now) ||
                st.dotR.moving(now) || st.maskOff != 0L ||
                (st.capAt != 0L && st.capTo != null && st.capNow(now) != st.capTo) ||
                (st.waveFrom != null && now - st.waveAt < MOVE_MS) ||
                (st.was.isNotEmpty() && now - st.textAt < FADE_MS) || (st.labWas.isNotEmpty() && now - st.labAt < FADE_MS)
        }
    }

    // ---- Drawing ----
    private fun makeStrokePaint(c: Int, alpha: Double, px: Double) = strokePaint.apply {
        // Each helper returns the same shared strokePaint, so a paint must be used before the next
        // helper call resets it.
        reset(); isAntiAlias = true; style = Paint.Style.STROKE
        color = Picture.col(c, alpha.toFloat()); strokeWidth = px.toFloat()
    }
    private fun line(alpha: Double) = makeStrokePaint(Picture.CUR, Picture.LINE_A * alpha, 1.2)
    private fun faint(alpha: Double) = makeStrokePaint(Picture.CUR, Picture.FAINT_A * alpha, 1.0)
    /**
     * 5-unit dashes with 5-unit gaps.
     */
    private fun dash(alpha: Double) = line(alpha).apply { pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f) }
    private fun accentPaint(soft: Boolean) = makeStrokePaint(Picture.ACC, 1.0, if (soft) 1.4 else 2.0).apply {
        strokeCap = Paint.Cap.ROUND
    }

    // Each gauge in its own layer; labels follow their number
    fun draw(c: Canvas, glass: Glass, now: Long, lab: Float, phone: Boolean, css: Double = 1.0) {
        // Lets a whole-mode ring appear even before the first read.
        if (whole && gaugeIds == null) { fill(now) }
        settle(now)
        if (live.isEmpty()) return
        val pa = panelA(now)
        // Below 0.003 the alpha byte would round to 0.
        if (pa < 0.003) return
        val p0 = glass.proj(0.0, 0.0, true)
        // The scale passed to sphLines rises with p0.sin and caps at 1 once p0.sin reaches 0.3.
        val f = min(1.0, p0.sin / 0.3)
        val mat = glass.mat(true)

        for (st in live) {
            val la = (st.liveA.at(now) * pa); if (la < 0.003) continue
            c.save(); c.translate(st.x.toFloat(), st.y.toFloat())
            // The layer bounds cover the face and the label drawn at y 80.
            c.saveLayerAlpha(-140f, -110f, 140f, 120f, (la * 255).toInt())
            // in whole mode a gauge without a reading fades out in place
            val ga = if (whole) st.have.at(now) else 1.0
            if (ga > 0.003) {
                // The extra layer is used only while the seat is partly faded.
                if (ga < 0.997) c.saveLayerAlpha(-100f, -100f, 100f, 100f, (ga * 255).toInt())
                // A separate layer keeps the DST_IN holes cutting only the body, not what lies
                // beneath the gauge.
                if (st.mask) c.saveLayer(-100f, -100f, 100f, 100f, null)
                body(c, st, p0, f, mat, now, held ?: css)
                if (st.mask) {
                    // Smaller dots keep less of the body, so the gauge thins out with age.
                    c.drawPath(holes(st.dotR.at(now)), dstIn); c.restore()
                }
                if (ga < 0.997) c.restore() // seat layer
            }
            // dashed ring marks the seat while the gauge is faded
            if (ga < 0.997) c.drawCircle(0f, 0f, R.toFloat(), dash(1 - ga))
            if (lab > 0.003f) texts(c, st, now, lab, phone, ga)
            // Two restores pair with the save and the layer.
            c.restore(); c.restore()
        }
    }

    // Faint face, then the gauge's own marks
    private fun body(c: Canvas, s: St, p0: Proj, f: Double, mat: Mat, now: Long, css: Double) {
        fillPaint.reset(); fillPaint.isAntiAlias = true
        // Transparent out to half the radius, then rising to skg() * 0.1 at the rim.
        fillPaint.shader = RadialGradient(0f, 0f, R.toFloat(), intArrayOf(
            Picture.col(Picture.CUR, 0f),
            Picture.col(Picture.CUR, 0f), Picture.col(Picture.CUR,
                (Picture.skg() * 0.1f))), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(0f, 0f, R.toFloat(), fillPaint)
        fillPaint.shader = null
        Picture.window(c, 0.0, 0.0, R)
        when (s.g.kind) {
            Kind.NEEDLE -> {
                c.drawArc(box, -210f, 240f, false, if (s.g.soft) dash(1.0) else line(1.0))
                // Zero tick straddling the rim at 12 o'clock.
                c.drawLine(0f, -R.toFloat() + 6, 0f, -R.toFloat() - 6, faint(1.0))
                c.save(); c.rotate(s.v.at(now).toFloat())
                // The needle runs from 8 units behind the pivot to 8 short of the rim.
                c.drawLine(0f, 8f, 0f, -R.toFloat() + 8, accentPaint(s.g.soft)); c.restore()
                fillPaint.reset(); fillPaint.isAntiAlias = true; fillPaint.color = Picture.ACC
                c.drawCircle(0f, 0f, 2.5f, fillPaint)
            }
            Kind.ARC -> {
                c.drawArc(box, -210f, 240f, false, if (s.g.soft) dash(1.0) else faint(1.0))
                val fr = s.v.at(now)
                // Near-zero fractions skip the accent arc.
                if (fr > 0.0005) c.drawArc(box, -210f, (240 * fr).toFloat(), false, accentPaint(s.g.soft))
            }
            Kind.WIND -> {
                c.drawCircle(0f, 0f, R.toFloat(), line(1.0))
                Picture.sphLines(c, SKY_GRID, p0, R, f)
                // tick and arrow follow the glass matrix; the arrow turns with the wind
                val m = Matrix()
                // setValues is row-major, so this is the glass matrix's linear part without
                // translation.
                m.setValues(floatArrayOf(mat.a.toFloat(), mat.c.toFloat(), 0f, mat.b.toFloat(),
                    mat.d.toFloat(), 0f, 0f, 0f, 1f))
                val tick = Path().apply { moveTo(0f, -R.toFloat() + 6); lineTo(0f, -R.toFloat() - 6) }
                // Path.transform scales geometry but not strokes, so widths come from css.
                tick.transform(m); c.drawPath(tick, faint(1.0).also { it.strokeWidth = css.toFloat() })
                // preRotate turns the arrow in the face's own frame before the glass matrix
                // applies.
                m.preRotate(s.v.at(now).toFloat())
                val wp = accentPaint(false).also { it.strokeWidth = (2 * css).toFloat() }
                // Shaft from the rim 16 units inward, with a chevron at its inner end.
                c.drawPath(Path().apply { moveTo(0f, -R.toFloat()); lineTo(0f, -R.toFloat() + 16) }.also { it.transform(m) }, wp)
                c.drawPath(Path().apply {
                    moveTo(-4f, -R.toFloat() + 8); lineTo(0f, -R.toFloat() + 16); lineTo(4f, -R.toFloat() + 8) }.also { it.transform(m) }, wp)
            }
            Kind.CAP -> {
                c.drawCircle(0f, 0f, R.toFloat(), line(1.0))
                Picture.sphLines(c, SKY_GRID, p0, R, f)
                val lat = s.capNow(now)
                if (lat != null) {
                    val loop = Picture.Line(true, 1.6, true, false, Picture.skRing(lat, 10.0))
                    // Each loop point is projected through p0 at radius R.
                    val pts = loop.pts.map { p0.at(it, R) }
                    s.ring = pts
                    val path = Path(); for ((i, q) in pts.withIndex())
                        if (i == 0) path.moveTo(q[0].toFloat(), q[1].toFloat()) else path.lineTo(q[0].toFloat(), q[1].toFloat())
                    path.close()
                    fillPaint.reset(); fillPaint.isAntiAlias = true; fillPaint.color = Picture.col(Picture.ACC, 0.1f)
                    // 10% accent fill under the accent stroke of the loop.
                    c.drawPath(path, fillPaint)
                    Picture.sphLines(c, listOf(loop), p0, R, 1.0, Picture.ACC)
                }
            }
            Kind.WAVE -> {
                c.drawCircle(0f, 0f, R.toFloat(), faint(1.0))
                val pts = s.waveNow(now)
                if (pts != null) {
                    val path = Path(); for ((i, q) in pts.withIndex())
                        if (i == 0) path.moveTo(q[0].toFloat(), q[1].toFloat()) else path.lineTo(q[0].toFloat(), q[1].toFloat())
                    c.drawPath(path, line(1.0))
                    fillPaint.reset(); fillPaint.isAntiAlias = true; fillPaint.color = Picture.ACC
                    // Marker dot at the current sample's eased position on the curve.
                    c.drawCircle(s.dx.at(now).toFloat(), s.dy.at(now).toFloat(), 3.5f, fillPaint)
                }
            }
        }
    }
    // age cells: square grid of dots at AGE_CELL pitch covering the gauge layer; cached per radius
    private var holesR = -1.0
    private var holePath: Path? = null
    /**
     * Builds a grid of about 64 dots per side, from -100.8 to about 101.6, that covers the gauge
     * layer.
     */
    private fun holes(rr: Double): Path {
        // Caching on the radius rounded to hundredths means a running dotR tween rebuilds the path
        // on most frames until it settles.
        val rounded = Math.round(rr * 100) / 100.0
        val cached = holePath
        if (cached != null && rounded == holesR) return cached
        val path = Path()
        val start = -31.5 * AGE_CELL
        val end = 100 + AGE_CELL / 2
        var x = start
        while (x <= end) {
            var y = start
            while (y <= end) {
                path.addCircle(x.toFloat(), y.toFloat(), rounded.toFloat(), Path.Direction.CW); y += AGE_CELL
            }
            x += AGE_CELL
        }
        holePath = path; holesR = rounded
        return path
    }

    private fun texts(c: Canvas, s: St, now: Long, lab: Float, phone: Boolean, seatAlpha: Double = 1.0) {
        valuePaint.typeface = Picture.cond300; valuePaint.textSize = if (phone) 32f else 24f
        valuePaint.letterSpacing = 0.02f
        labelPaint.typeface = Picture.mono; labelPaint.textSize = if (phone) 21f else 11f
        labelPaint.letterSpacing = if (phone) 0.06f else 0.12f
        // Wave and wind values sit at the centre; the others sit below the needle pivot.
        val numY = if (s.g.kind == Kind.WAVE || s.g.kind == Kind.WIND) 5f else 26f
        // Age dims the value to 55% at k = 1 and fades it with the seat; the label does not dim.
        put(c, valuePaint, s.text, s.was, s.textAt, now, numY, Picture.TEXT_A * lab * ((1 - s.k * 0.45) * seatAlpha).toFloat(), false)
        // The label sits at y 80, below the face's radius of 58.
        put(c, labelPaint, s.lab, s.labWas, s.labAt, now, 80f, Picture.TEXT_A * lab, true)
    }
    private fun put(c: Canvas, p: Paint, t: String, was: String, at: Long, now: Long, y: Float, a: Float, upper: Boolean) {
        val u = if (upper) was.uppercase() else was
        // letter spacing pads the text's right edge; shift back by half a spacing
        val x = -p.letterSpacing * p.textSize / 2
        val v = if (upper) t.uppercase() else t
        // Progress reaches exactly 1 once FADE_MS has passed, since bez clamps there.
        val b = if (was.isEmpty()) 1.0 else inOut((now - at) / FADE_MS.toDouble())
        if (b < 1) {
            // cross-fade: old and new text added together in a separate layer
            c.saveLayer(-140f, y - 60f, 140f, y + 30f, null)
            p.xfermode = add
            p.color = Picture.col(Picture.CUR, (1 - b).toFloat() * a); c.drawText(u, x, y, p)
            // An empty new text leaves only the old one fading out.
            p.color = Picture.col(Picture.CUR, a * b.toFloat()); if (v.isNotEmpty()) c.drawText(v, x, y, p)
            p.xfermode = null; c.restore()
        } else if (v.isNotEmpty()) {
            p.color = Picture.col(Picture.CUR, a); c.drawText(v, x, y, p)
        }
    }
}
