/*
 * Animates a node-and-edge figure whose edges are traced one at a time, in the order Tess.order
 * gives, at a speed driven by four smoothed audio bands and beat counts from the Sound. Each
 * frame, draw calls step to advance the state machine (phase 0 traces, 1 holds, 2 retracts). It
 * then calls place to project the nodes under lean, heading and spin, and draws edges, dots and
 * labels into a layer that veils partly erase. The arrays X, Y, D, lit and edges are shared by
 * step, place and the drawing helpers, so place must run before any drawing. When battery saver
 * blocks the animation while audio plays, a fading text note is drawn instead.
 */
package com.pelvilor.windshield.glass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.LongSparseArray
import android.util.SparseArray
import java.util.Locale
import java.util.function.BooleanSupplier
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tanh

// Traces the edges of the Tess figure one by one in time with the music, holds the
// finished shape, then takes it back edge by edge; the figure tilts with the lean.
class Hyper(
    private val ear: Sound,
    private val saver: () -> Boolean,
    private val low: () -> Boolean,
) : Extra {

    private var inView = false
    /**
     * Switching off closes the ear and zeroes both clocks, so the first step after returning sees
     * dt 0 instead of a capped 0.1 s jump.
     */
    override fun shown(on: Boolean) { inView = on; ear.watch(on); if (!on) { ear.close(); last = 0; lastV = 0 } }
    /**
     * The figure is wanted only while in view, with the saver off and the ear playing.
     */
    private fun want() = inView && !saver() && ear.playing()
    /**
     * Stays true while a is above 0, so the fade-out keeps being animated after want turns false.
     */
    override fun moving(now: Long) = want() || a > 0
    override fun fading(now: Long) = !still && if (noteOn) note < 1.0 else note > 0.0
    /**
     * Returns CALM while still, 0 during retraction and FRAME otherwise.
     */
    override fun every(now: Long) = if (still) CALM else if (phase == 2) 0L else FRAME

    override fun sensed(lin: FloatArray?, gyro: DoubleArray?) {
        // Motion is ignored while the figure is fully hidden, so gz and az cannot hold stale
        // values into the next showing.
        if (a <= 0.0) return
        if (gyro != null && gyro.isNotEmpty()) gz = (RAD * gyro[0]).clamp(-CAP, CAP)
        // Only the third component of lin is used, clamped to ±8; it drives the push spring in
        // step.
        if (lin != null && lin.size > 2) az = lin[2].toDouble().clamp(-8.0, 8.0)
    }

    override fun close() { ear.watch(false); ear.close() }

    /**
     * Overall visibility, 0 to 1; it ramps in over IN_S seconds and out over OUT_S seconds.
     */
    @JvmField var a = 0.0
    private var still = false
    /**
     * The millisecond clock is kept even when vsync timing is used, and the nanosecond vsync clock
     * is kept separately.
     */
    private var last = 0L
    private var lastV = 0L

    /**
     * 0 while tracing edges, 1 while holding the finished figure, 2 while taking edges back.
     */
    @JvmField var phase = 0
    /**
     * Fractional progress, in edges, along the edge currently being traced or retracted.
     */
    @JvmField var p = 0.0
    /**
     * Time each node was reached, used for its flash and label typing; 0 means the node is not
     * lit.
     */
    @JvmField val lit = LongArray(Tess.N)
    /**
     * Number of completed edges; while retracting, the edge shrinking is e - 1.
     */
    @JvmField var e = 0
    /**
     * Node the tracing starts from, kept in 0..15 by fresh.
     */
    @JvmField var start = 0

    /**
     * Each entry is [from node, to node, band], and the band indexes levels.
     */
    @JvmField var edges: Array<IntArray> = Tess.order(0)

    private var held = 0.0
    /**
     * Hold limit in seconds; it drops by one for each consecutive hold that ran out, down to
     * HOLD_LOW: 8, 7, 6, 5, 4, 4.
     */
    @JvmField var cap = HOLD_MAX
    private val prevLevels = DoubleArray(4)

    /**
     * Clears progress and every lit time. Callers pass start + STEP to rotate the start node, e.g.
     * 12 + 7 = 19, masked with 15 to give 3.
     */
    private fun fresh(from: Int) {
        start = from and 15; edges = Tess.order(start)
        e = 0; p = 0.0; phase = 0; held = 0.0
        for (i in 0 until Tess.N) lit[i] = 0L
    }

    private var noteOn = false
    /**
     * Opacity of the paused note, 0 to 1, eased toward noteOn in step.
     */
    @JvmField var note = 0.0
    @JvmField var noteWhy: String = NOTE_LOW

    /**
     * Yaw rate from the gyro; step decays it with a 0.3 s time constant.
     */
    private var gz = 0.0
    /**
     * Count of consecutive holds that ended at cap rather than on a surge.
     */
    private var capped = 0
    /**
     * Offset of a damped spring that swells the inner ring, clamped to ±0.2.
     */
    private var push = 0.0
    private var pushV = 0.0

    /**
     * Tracing speed; any negative value means it is uninitialised, and step seeds it from the aim.
     */
    @JvmField var v = -1.0
    @JvmField var acc = 0.0
    /**
     * Smoothed bass, smoothed high band and the smoothed slope of the high band, used for the
     * speed model's bounce.
     */
    private var lowS = 0.0
    private var hiS = 0.0
    private var dHiS = 0.0
    /**
     * Seconds of beat impulse still to be fed into the sub-steps.
     */
    private var beatLeft = 0.0
    private var kick = 0.0
    /**
     * Progress 0..1 of the pulse passed to stage.rune; -1 means no pulse is running.
     */
    private var trace = -1.0
    /**
     * -1 means no beat count has been seen yet, so the first reading after a reset is not taken as
     * a beat.
     */
    private var beatsSeen = -1
    /**
     * Fast and slow followers of spectral flux; hot latches, so a surge fires only on the frame
     * the condition first becomes true.
     */
    @JvmField var fNow = 0.0
    @JvmField var fLate = 0.0
    private var hot = false

    @JvmField var aim = 0.0
    /**
     * Half-angle in radians of the tracing arrowhead, narrowed or widened by acceleration in step.
     */
    @JvmField var head = HEAD

    private val levels = DoubleArray(4)
    private var all = 0.0
    private var az = 0.0
    /**
     * True when the stage has 8 windows, which moves outer labels further out.
     */
    private var have8 = false

    /**
     * Extra yaw added to the heading, driven by gyro and audio drive.
     */
    private var spin = 0.0
    private var spinV = 0.0

    override fun draw(c: Canvas, stage: Stage, now: Long, phone: Boolean, over: Boolean) {
        // While over is set, even step is skipped, so all animation state stays frozen.
        if (over) return

        // Stepping first lets rune below see this frame's trace and kick.
        step(now, stage.calm(), stage.refresh())

        stage.rune(
            if (a > 0) trace else -1.0,
            if (a > 0) 1.0 + kick * TRACE * a else 1.0,
            1.0 + a * 0.7,
        )

        // The note is drawn before the visibility check because it can show while a is 0.
        if (note > 0.003) note(c, stage)

        if (a <= 0.003) return

        val n = stage.windows()
        val r = stage.sphereR()
        have8 = n == 8

        // Fills X, Y and D, which every drawing call below reads.
        place(stage.leanX(), stage.leanY(), stage.leanMax(), stage.heading(), r)

        // The layer covers the 1000-unit space plus a 20-unit margin, so the DST_OUT veils remove
        // only what was drawn in this layer.
        c.saveLayer(-20f, -20f, 1020f, 1020f, null)
        edges(c, phone)
        for (i in 0 until Tess.N) dot(c, i, now, phone)
        labels(c, stage, now, phone)

        // Fades the figure over the central sphere and over each window.
        veil(c, 500.0, 500.0, r)
        for (w in 0 until n) veil(c, stage.windowX(w), stage.windowY(w), Stage.WINDOW_R)
        c.restore()
    }

    /**
     * Returns the vertical centre of the note block in 1000-unit space, taking the lower of two
     * candidates. One is the midpoint between a 96 dp top inset and the ring's upper edge; the
     * other sits just below that inset.
     */
    fun noteY(w: Int, h: Int, dens: Float): Double {
        val sc = min(w, h) / 1000.0
        if (sc <= 0.0) return 0.0
        // Top inset in 1000-unit coordinates; e.g. w 1000, h 2000, dens 1 gives sc 1 and top =
        // -500 + 96 = -404.
        val top = (-(h - 1000 * sc) / 2 / sc) + 96.0f * dens / sc
        val here = (500 - cos(0.39269908169872414) * RING - Stage.WINDOW_R + top) / 2
        val down = top + (NOTE_BIG + NOTE_GAP + NOTE_SMALL) * dens / sc / 2 + 8 * dens / sc
        return maxOf(here, down)
    }

    private fun note(c: Canvas, stage: Stage) {
        val w = stage.screenW()
        val h = stage.screenH()
        val dens = stage.density()
        if (w <= 0 || h <= 0) return
        val sc = min(w, h) / 1000.0
        // perDp converts dp to 1000-unit space.
        val perDp = dens / sc
        val big = NOTE_BIG * perDp
        val small = NOTE_SMALL * perDp
        val gap = perDp * NOTE_GAP
        // Top of the two-line block, so the block is centred on noteY.
        val top = noteY(w, h, dens) - (big + gap + small) / 2

        // The text paint is shared with labels, so it is reset and fully set up on each call.
        text.reset()
        text.isAntiAlias = true
        text.typeface = Picture.mono
        text.style = Paint.Style.FILL
        text.textAlign = Paint.Align.CENTER
        text.letterSpacing = 0.12f
        text.textSize = big.toFloat(); text.color = Picture.col(Picture.ACC, (note * 0.92).toFloat())
        // Text x is shifted right by 6% of the text size; baselines sit 0.86 of each size below
        // each line's top.
        c.drawText(noteWhy.uppercase(Locale.ROOT), (500 + big * 0.06).toFloat(), (top + big * 0.86).toFloat(), text)
        text.textSize = small.toFloat(); text.color = Picture.col(Picture.ACC, (note * 0.7).toFloat())
        c.drawText(NOTE_SUB.uppercase(Locale.ROOT), (500 + small * 0.06).toFloat(), (top + big + gap + small * 0.86).toFloat(), text)
        text.textAlign = Paint.Align.LEFT
    }

    private fun veil(c: Canvas, x: Double, y: Double, r: Double) {
        // gradients are cached by quarter-pixel position and radius
        val key = (4 * r).toLong() xor (((x * 4).toLong() shl 40) xor ((y * 4).toLong() shl 20))
        var gradient = veils.get(key)
        if (gradient == null) {
            val shade = { k: Double -> Color.argb((k * 255).toInt(), 0, 0, 0) }
            gradient = RadialGradient(
                x.toFloat(), y.toFloat(), r.toFloat(),
                intArrayOf(shade(VEIL_IN), shade(0.51), shade(VEIL_RIM)),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP
            )
            // The cache is dropped wholesale once it holds more than 64 entries, which bounds its
            // size.
            if (veils.size() > 64) veils.clear()
            veils.put(key, gradient)
        }
        eraser.shader = gradient
        // DST_OUT keeps dst times (1 - source alpha), so the figure keeps 55% at the centre, 49%
        // at 0.6 of the radius and 28% at the rim.
        c.drawCircle(x.toFloat(), y.toFloat(), r.toFloat(), eraser)
        // Cleared so the shared eraser does not carry this gradient into other draws.
        eraser.shader = null
    }

    /**
     * Draws each edge for its share(i) fraction, starting and stopping trim units inside the end
     * nodes so lines do not run into the dots.
     */
    private fun edges(c: Canvas, phone: Boolean) {
        val m = if (phone) 1.5 else 1.0
        for (i in edges.indices) {
            val part = share(i)
            if (part <= 0) continue
            val pair = edges[i]
            val x1 = X[pair[0]]; val y1 = Y[pair[0]]
            val x2 = X[pair[1]]; val y2 = Y[pair[1]]
            val dx = x2 - x1; val dy = y2 - y1
            val len = hypot(dx, dy)
            val t1 = trim(pair[0], phone); val t2 = trim(pair[1], phone)
            // Edges too short to survive both trims are skipped, which also keeps the division by
            // len away from 0.
            if (len <= t1 + t2 + 1.0) continue
            val ux = dx / len; val uy = dy / len
            val ax = x1 + ux * t1; val ay = y1 + uy * t1
            val span = (len - t1 - t2) * part
            // dep sums both end depths (-2..2); dn is its front part and up its back part. E.g. D
            // 0.6 and 0.2 give dep 0.8, dn 0.4 and up 0, so width is 1.46 × m × (1 + b/2).
            val dep = D[pair[0]] + D[pair[1]]
            val bx = ax + ux * span; val by = ay + uy * span
            val dn = max(0.0, dep / 2); val up = max(0.0, -dep / 2)
            val b = levels[pair[2]]
            // drawing marks the edge being traced, grown the edge being retracted; both use the
            // accent colour.
            val drawing = part < 1 && phase == 0
            val grown = phase == 2 && i == e - 1

            stroke.reset()
            stroke.isAntiAlias = true
            stroke.style = Paint.Style.STROKE
            stroke.strokeWidth = (((0.9 * dn) + 1.1 - 0.35 * up)
                * m * (1.0 + b * 0.5)).toFloat()
            val near = (dn * 0.3 + 0.5 - 0.18 * up + b * 0.2).clamp(0.0, 1.0)
            stroke.color = if (drawing || grown) {
                Picture.col(Picture.ACC, (a * (dn * 0.25 + 0.75)).toFloat())
            } else {
                Picture.col(Picture.CUR, (a * near).toFloat())
            }
            // Back-facing edges become dashed once sink passes 0.4, with the gap growing with
            // sink; the dash length is 6 minus 4.5 times Picture.ease, and dashes under 3 get
            // round caps.
            val sink = Picture.ease(up / 0.5) * 9.0
            if (sink > 0.4) {
                val dash = 6.0 - Picture.ease((up - 0.5) / 0.4) * 4.5
                stroke.pathEffect = dashed(dash * m, sink * m)
                stroke.strokeCap = if (dash < 3) Paint.Cap.ROUND else Paint.Cap.BUTT
            } else {
                stroke.strokeCap = Paint.Cap.ROUND
            }
            c.drawLine(ax.toFloat(), ay.toFloat(), bx.toFloat(), by.toFloat(), stroke)

            // The arrowhead wings trail behind the moving tip, rotated by ±head. Size is tip ×
            // min(1, span/12 + 0.3), so it is full once span reaches 8.4.
            if (drawing && part > 0.02) {
                val tip = if (phone) 15.0 else 9.0
                val s = tip * minOf(1.0, span / 12 + 0.3)
                stroke.pathEffect = null
                stroke.strokeCap = Paint.Cap.ROUND
                stroke.strokeWidth = (m * 1.5).toFloat()
                stroke.color = Picture.col(Picture.ACC, a.toFloat())
                val ch = cos(head); val sh = sin(head)
                val wx1 = (ux * ch - uy * sh) * s; val wy1 = (uy * ch + ux * sh) * s
                val wx2 = (ux * ch + uy * sh) * s; val wy2 = (uy * ch - ux * sh) * s
                c.drawLine(bx.toFloat(), by.toFloat(), (bx - wx1).toFloat(), (by - wy1).toFloat(), stroke)
                c.drawLine(bx.toFloat(), by.toFloat(), (bx - wx2).toFloat(), (by - wy2).toFloat(), stroke)
            }
            // When retracting, the wings point ahead of the tip at the fixed HEAD angle, so the
            // chevron faces back along the edge.
            if (grown && part > 0.02) {
                val tip = if (phone) 15.0 else 9.0
                val s = tip * minOf(1.0, span / 12 + 0.3)
                stroke.pathEffect = null
                stroke.strokeCap = Paint.Cap.ROUND
                stroke.strokeWidth = (m * 1.5).toFloat()
                stroke.color = Picture.col(Picture.ACC, a.toFloat())
                val ch = cos(HEAD); val sh = sin(HEAD)
                val wx1 = (ux * ch - uy * sh) * s; val wy1 = (uy * ch + ux * sh) * s
                val wx2 = (ux * ch + uy * sh) * s; val wy2 = (uy * ch - ux * sh) * s
                c.drawLine(bx.toFloat(), by.toFloat(), (bx + wx1).toFloat(), (by + wy1).toFloat(), stroke)
                c.drawLine(bx.toFloat(), by.toFloat(), (bx + wx2).toFloat(), (by + wy2).toFloat(), stroke)
            }
        }
        // The shared stroke must not keep a dash effect for dot outlines.
        stroke.pathEffect = null
    }

    /**
     * The paints are shared across all drawing helpers and reset at each use.
     */
    private val stroke by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE } }
    private val fill by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val text by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val eraser: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
    }
    private val veils by lazy { LongSparseArray<RadialGradient>() }
    private val dashes by lazy { SparseArray<DashPathEffect>() }

    /**
     * Quantises dash and gap to quarter units, at least 1 each, and caches the effect keyed as d
     * << 12 | g. E.g. dash 1.5 and gap 3 give d 6, g 12 and key 24588.
     */
    private fun dashed(dash: Double, gap: Double): DashPathEffect {
        val d = maxOf(1, (dash * 4).roundToInt())
        val g = maxOf(1, (gap * 4).roundToInt())
        val k = (d shl 12) or g
        dashes.get(k)?.let { return it }
        val p = DashPathEffect(floatArrayOf(d / 4f, g / 4f), 0f)
        if (dashes.size() > 4096) dashes.clear()
        dashes.put(k, p)
        return p
    }

    /**
     * Projected node positions in 1000-unit space, plus depth in -1..1, where higher values draw
     * thicker, brighter and solid.
     */
    @JvmField val X = DoubleArray(Tess.N)
    @JvmField val Y = DoubleArray(Tess.N)
    @JvmField val D = DoubleArray(Tess.N)

    /**
     * Fraction of edge i visible. E.g. in phase 0 with e 3 and p 0.4, edges 0-2 are full and edge
     * 3 is 0.4. In phase 2 with e 3 and p 0.25, edges 0-1 are full and edge 2 is 0.75.
     */
    fun share(i: Int): Double = when (phase) {
        0 -> if (i < e) 1.0 else if (i == e) p.clamp(0.0, 1.0) else 0.0
        1 -> 1.0
        else -> if (i < e - 1) 1.0 else if (i == e - 1) (1 - p).clamp(0.0, 1.0) else 0.0
    }

    /**
     * Lit nodes flash in the accent colour for FLASH_MS, then settle at 0.8 strength. Size swells
     * with kick, and nodes deeper than -0.15 are drawn as outlines.
     */
    private fun dot(c: Canvas, node: Int, now: Long, phone: Boolean) {
        val born = lit[node]
        if (born == 0L) return
        val grow = now - born
        val size = ((if (phone) 4.6 else 3.2) * (1 + kick * 0.5)).toFloat()
        val col = if (grow < FLASH_MS) Picture.ACC else Picture.CUR
        val strength = if (grow < FLASH_MS) 1.0 else 0.8
        val alpha = a * strength
        if (D[node] >= -0.15) {
            fill.reset()
            fill.isAntiAlias = true
            fill.color = Picture.col(col, alpha.toFloat())
            c.drawCircle(X[node].toFloat(), Y[node].toFloat(), size, fill)
        } else {
            stroke.reset()
            stroke.isAntiAlias = true
            stroke.style = Paint.Style.STROKE
            stroke.strokeWidth = if (phone) 1.5f else 1.0f
            stroke.color = Picture.col(col, alpha.toFloat())
            c.drawCircle(X[node].toFloat(), Y[node].toFloat(), size, stroke)
        }
    }

    /**
     * Labels type one character per TYPE_MS, up to 4, with a trailing underscore until complete.
     * They stay solid for LAB_HOLD after typing, then fade over LAB_OUT; stage.labelsUp sets a
     * floor on opacity.
     */
    private fun labels(c: Canvas, stage: Stage, now: Long, phone: Boolean) {
        val link = stage.labelsUp(now)
        text.reset()
        text.isAntiAlias = true
        text.typeface = Picture.mono
        text.textSize = if (phone) 21f else 11f
        text.letterSpacing = (if (phone) 0.06f else 0.12f)
        text.textAlign = Paint.Align.LEFT
        val fm = text.fontMetrics
        // Ascent is negative, so subtracting half of ascent + descent centres the text vertically
        // on the anchor.
        val drop = fm.ascent + fm.descent

        // A fixed four-character width is used to centre every label horizontally.
        val wide = text.measureText("0000")

        for (node in 0 until Tess.N) {
            val born = lit[node]
            if (born == 0L) continue
            val age = now - born
            val solid = if (age < LAB_HOLD + 4 * TYPE_MS) 1.0 else
                Picture.ease(1 - (age - (LAB_HOLD + 4 * TYPE_MS)).toDouble() / LAB_OUT)
            val alpha = max(solid, link.toDouble()) * a
            if (alpha < 0.003) continue
            val shown = floor(age.toDouble() / TYPE_MS).clamp(0.0, 4.0).toInt()
            val word = (Tess.label(node).substring(0, shown)) + if (shown < 4) "_" else ""
            val cx = X[node] - 500.0
            val cy = Y[node] - 500.0
            // Labels are pushed radially out from (500, 500); the minimum of 1 avoids dividing by
            // zero for a node at the centre.
            val d = maxOf(1.0, hypot(cx, cy))
            val out = if (!Tess.outer[node] || !have8) {
                if (phone) 26.0 else 16.0
            } else {
                when (Tess.slot[node]) {
                    3, 4 -> (if (phone) 34.0 else 22.0) + 80.0
                    else -> (if (phone) 26.0 else 16.0) + 58.0
                }
            }
            val lx = X[node] + cx / d * out
            val ly = Y[node] + cy / d * out
            val x = (lx - wide / 2).toFloat()
            val y = (ly - drop / 2).toFloat()
            if (D[node] >= -0.15) {
                text.style = Paint.Style.FILL
                text.color = Picture.col(Picture.CUR, (Picture.TEXT_A * alpha).toFloat())
            } else {
                text.style = Paint.Style.STROKE
                text.strokeWidth = if (phone) 1.4f else 0.7f
                text.color = Picture.col(Picture.CUR, (Picture.TEXT_A * alpha).toFloat())
            }
            c.drawText(word, x, y, text)
        }
        text.style = Paint.Style.FILL
    }

    /**
     * Tilts the figure toward the lean vector by up to leanMax × RAD, using the rotation's sin and
     * (1 - cos) terms. When the lean length is near 0, k, k2 and ca reduce to the identity.
     */
    fun place(leanX: Double, leanY: Double, leanMax: Double, heading: Double, r: Double) {
        val lx = leanX; val ly = -leanY
        val m = hypot(lx, ly)
        val ang = leanMax * RAD * min(1.0, m)
        val k = if (m > 1e-6) sin(ang) / m else 0.0
        val ca = if (m > 1e-6) cos(ang) else 1.0
        val k2 = if (m > 1e-6) (1 - ca) / (m * m) else 0.0
        val hx = 1 - k2 * lx * lx; val hy = -k2 * lx * ly; val hz = 1 - k2 * ly * ly

        // Yaw combines the heading with the accumulated spin, and sets each node's out-of-plane
        // offset through qx and qy.
        val yaw = RAD * heading + spin
        val cy = cos(yaw); val sy = sin(yaw)

        // The inner ring's radius swells with bass and push; the out-of-plane amplitude grows with
        // the second band.
        val huge = (1.0 + levels[0] * SWELL + push) * RING
        val bulge = (1.0 + levels[1] * LIFT) * ZED
        for (i in 0 until Tess.N) {
            val bob = (Tess.qx[i] * cy + Tess.qy[i] * sy) * bulge
            // Outer nodes keep their flat ring positions and take only depth from the tilt.
            if (Tess.outer[i]) {
                val x0 = Tess.px[i] * RING; val y0 = Tess.py[i] * -RING
                val depth = bob * ca - (x0 * lx + y0 * ly) * k
                X[i] = 500 + x0; Y[i] = 500 + y0
                D[i] = (depth * 1.4 / r).clamp(-1.0, 1.0)
                continue
            }
            // Inner nodes are tilted in full, including the out-of-plane offset bob.
            val x1 = Tess.px[i] * huge; val y1 = -huge * Tess.py[i]
            X[i] = 500 + hx * x1 + hy * y1 + bob * k * lx
            Y[i] = 500 + hy * x1 + hz * y1 + bob * k * ly

            D[i] = ((bob * ca - (x1 * lx + y1 * ly) * k) * 1.4 / r).clamp(-1.0, 1.0)
        }
    }

    /**
     * dt comes from vsync nanoseconds when given, otherwise from now in milliseconds. It is 0 on
     * the first frame and never above 0.1 s.
     */
    fun step(now: Long, calm: Boolean, vsync: Long = 0L) {
        val dt: Double
        if (vsync != 0L) {
            dt = if (lastV == 0L) 0.0 else ((vsync - lastV).coerceAtLeast(0L) / 1e9).coerceAtMost(0.1)
            lastV = vsync
        } else {
            dt = if (last == 0L) 0.0 else ((now - last).coerceAtLeast(0L) / 1000.0).coerceAtMost(0.1)
        }
        last = now
        still = calm

        val want = want()
        // The ear is opened or closed every frame to match want.
        if (want) ear.open() else ear.close()

        // The note is wanted only when the saver alone blocks an otherwise playing, visible
        // animation.
        val saving = inView && saver() && ear.playing()
        noteOn = saving
        if (saving) noteWhy = if (low()) NOTE_LOW else NOTE_SAVER
        note = if (calm) (if (noteOn) 1.0 else 0.0)
            else (note + (if (noteOn) dt / IN_S else -dt / OUT_S)).clamp(0.0, 1.0)

        // In calm mode nothing animates: a snaps to 0 or 1, and the figure is shown complete or
        // reset. Unlit nodes get times 60 s old, so flashes and labels are already finished.
        if (calm) {
            a = if (want) 1.0 else 0.0
            if (want) {
                e = 32; p = 0.0; phase = 1
                for (i in 0 until Tess.N) if (lit[i] == 0L) lit[i] = now - 60000L
            } else fresh(start)
            for (i in levels.indices) levels[i] = 0.0
            all = 0.0
            trace = -1.0; kick = 0.0
            v = -1.0; acc = 0.0; beatLeft = 0.0
            head = HEAD
            return
        }
        // E.g. with dt 0.015, a rises by 0.01 per frame while wanted and falls by 0.005 otherwise.
        a = (a + (if (want) dt / IN_S else -dt / OUT_S)).clamp(0.0, 1.0)

        if (a <= 0 && !want) {
            // Only resets and rotates start when progress was made, so repeated hidden frames do
            // not keep shifting the start node.
            if (e != 0 || p != 0.0 || phase != 0) fresh(start + STEP)
            for (i in levels.indices) levels[i] = 0.0
            all = 0.0
            spinV = 0.0; push = 0.0; pushV = 0.0
            trace = -1.0; kick = 0.0; beatsSeen = -1
            v = -1.0; acc = 0.0; beatLeft = 0.0
            head = HEAD
            fNow = 0.0; fLate = 0.0; hot = false
            capped = 0; cap = HOLD_MAX
            for (i in prevLevels.indices) prevLevels[i] = 0.0
            return
        }

        val fs = ear.levels()
        var sum = 0.0
        for (b in 0..3) {
            // Attack 0.06 s and release 0.35 s; while fading out, the targets are 0, so the bands
            // decay.
            levels[b] = follow(levels[b], if (want) fs[b].toDouble() else 0.0, dt, 0.06, 0.35)
            sum += levels[b]
        }
        all = sum / 4

        // a surge starts when fast flux rises well above its slow average
        var surge = false
        if (dt > 0.0) {
            var flux = 0.0
            // Flux is the per-second sum of band rises only, and prevLevels is updated in the same
            // pass.
            for (b in 0..3) { flux += max(0.0, levels[b] - prevLevels[b]) / dt; prevLevels[b] = levels[b] }
            fNow = followAt(fNow, flux, dt, T_FF)
            fLate = followAt(fLate, flux, dt, T_FS)
            // E.g. with fLate 0.4, a surge needs fNow above 1.0 and above F_MIN.
            val on = want && fNow > fLate * SURGE && fNow > F_MIN
            surge = on && !hot
            hot = on
        }

        // E.g. a mean level of 0.3 gives a drive of 0.495; drive saturates at 1.
        val drive = min(1.0, all * GO)
        val beats = ear.beats
        // A beat is any change in the ear's beat counter since the last frame.
        val beatOn = beatsSeen >= 0 && beats != beatsSeen && want
        beatsSeen = beats

        // Spin speed eases, with a 0.5 s time constant, toward gyro yaw plus audio drift.
        spinV += (gz * GYRO + drive * DRIFT - spinV) * (1 - exp(-dt / 0.5))
        spin += spinV * dt
        gz *= exp(-dt / 0.3)

        // Damped spring with stiffness 36 and damping 9, driven by the decaying az.
        pushV += (-36.0 * push - 9.0 * pushV + az * PUSH * 36.0) * dt
        push = (push + pushV * dt).clamp(-0.2, 0.2)
        az *= exp(-dt / 0.15)

        if (beatOn) {
            kick = 1.0
            // A beat starts a pulse only if none is running; the pulse lasts between 1/5.4 s and
            // 1/1.5 s depending on drive.
            if (trace < 0) trace = 0.0
        }
        kick *= exp(-dt / 0.22)
        if (trace >= 0) {
            trace += (3.9 * drive + 1.5) * dt
            if (trace >= 1) trace = -1.0
        }

        // Target speed from 0.35 up to 0.35 + GO × GO ≈ 3.07; e.g. drive 0.495 gives about 1.17.
        val aimAt = drive * GO + 0.35
        val hi = (levels[2] + levels[3]) / 2
        aim = aimAt
        if (v < 0.0) { v = aimAt; acc = 0.0; lowS = levels[0]; hiS = hi; dHiS = 0.0 }
        if (beatOn) beatLeft = BEAT_T
        var travel = 0.0
        if (dt > 0) {
            // fixed sub-steps keep the speed model stable at low frame rates
            val n = max(1, ceil(dt / SUB - 1e-9).toInt())
            val h = dt / n
            val kLow = 1 - exp(-h / T_LOW)
            val kHi = 1 - exp(-h / T_HI)
            val actk = 1 - exp(-h * W1)
            for (s in 0 until n) {
                val bass = levels[0]
                val dl = (bass - lowS) / T_LOW
                lowS += (bass - lowS) * kLow
                val dh = (hi - hiS) / T_HI
                hiS += (hi - hiS) * kHi
                val was = dHiS
                dHiS += (dh - dHiS) * kHi
                // Bounce comes from the change in the high band's slope, clamped to ±J_MAX.
                var bounce = ((dh - was) / T_HI * K_J).clamp(-J_MAX, J_MAX)
                if (beatLeft > 0) {
                    // the beat impulse is spread over BEAT_T seconds
                    val used = min(h, beatLeft)
                    bounce += used / h * (BEAT_A / BEAT_T)
                    beatLeft -= used
                }
                // Acceleration eases toward a spring pulling v to aimAt, plus the bass slope and
                // the bounce.
                acc += ((aimAt - v) * W2 + dl * K_A + bounce / W1 - acc) * actk
                v += acc * h
                val keep = aimAt * FLOOR
                // Speed is kept between aimAt × FLOOR and CAP, and acceleration pushing past
                // either limit is dropped.
                if (v < keep) { v = keep; if (acc < 0) acc = 0.0 }
                if (v > CAP) { v = CAP; if (acc > 0) acc = 0.0 }
                // Travel is in edges; e.g. v 1 over 1/60 s gives 0.025 of an edge.
                travel += h * RATE * v
            }
            // tanh bounds the factor, so head eases between HEAD × e^-0.5 ≈ 0.27 and HEAD × e^0.5
            // ≈ 0.74 rad; rising acceleration narrows it.
            head += (exp(tanh(acc / HEAD_A) * -HEAD_K) * HEAD - head) * (1 - exp(-dt / BEAT_T))
        }

        if (phase == 0) {
            if (lit[start] == 0L) lit[start] = now
            p += travel
            // Each whole edge crossed lights its end node the first time it is reached; extra
            // travel carries into the next edge.
            while (p >= 1.0 && e < edges.size) {
                val to = edges[e][1]
                if (lit[to] == 0L) lit[to] = now
                e++; p -= 1.0
            }
            if (e >= edges.size) { p = 0.0; phase = 1; held = 0.0 }
        } else if (phase == 1) {
            held += dt
            // A hold ends when cap runs out or, after HOLD_MIN seconds, on a surge; a surge ending
            // resets capped.
            if (held >= cap || (surge && held >= HOLD_MIN)) {
                if (held >= cap) capped++ else capped = 0
                cap = maxOf(HOLD_LOW, HOLD_MAX - capped)
                phase = 2; p = 0.0
            }
        } else {
            // Retraction runs BACK times faster than the base trace rate, and each beat adds a
            // KICK jump.
            p += dt * RATE * aimAt * BACK + (if (beatOn) KICK else 0.0)
            while (p >= 1.0 && e > 0) {
                e--; p -= 1.0
                val node = edges[e][1]
                var stillShown = false
                // A node stays lit while any edge still shown ends at it.
                for (k in 0 until e) if (edges[k][1] == node) { stillShown = true; break }
                if (!stillShown) lit[node] = 0L
            }
            // Once every edge is gone, tracing restarts from a rotated start node.
            if (e == 0) fresh(start + STEP)
        }
    }

    private fun trim(node: Int, phone: Boolean): Double = if (phone) 7.0 else 5.0

    /**
     * Asymmetric one-pole follower; e.g. dt 0.015 with the 0.06 attack moves about 22% of the way
     * to t.
     */
    private fun follow(v: Double, t: Double, dt: Double, attack: Double, release: Double): Double {
        val rate = if (t > v) attack else release
        return v + (t - v) * (1 - exp(-dt / rate))
    }

    private fun followAt(v: Double, t: Double, dt: Double, rate: Double): Double {
        val k = 1 - exp(-dt / rate)
        return v + (t - v) * k
    }

    /**
     * Durations are in seconds unless named _MS; CALM and FRAME are what every returns.
     */
    companion object {
        const val BACK = 8.0
        const val BEAT_A = 28.799999999999997
        const val BEAT_T = 0.05
        const val CALM = 100000000L
        const val CAP = 6.0
        const val DRIFT = 0.22
        const val FLASH_MS = 700L
        const val FLOOR = 0.3
        const val FRAME = 15000000L
        const val F_MIN = 0.3
        const val GO = 1.65
        const val GYRO = 0.5
        const val HEAD = 0.45
        const val HEAD_A = 6.0
        const val HEAD_K = 0.5
        const val HEAVY = 1.7
        const val HOLD_LOW = 4.0
        const val HOLD_MAX = 8.0
        const val HOLD_MIN = 1.0
        const val IN_S = 1.5
        const val J_MAX = 200.0
        const val KICK = 0.18
        const val K_A = 1.2
        const val K_J = 2.0
        const val LAB_HOLD = 4200L
        const val LAB_OUT = 1800L
        const val LIFT = 0.5
        const val NOTE_BIG = 16.0
        const val NOTE_GAP = 9.0
        const val NOTE_LOW = "Phone battery low"
        const val NOTE_SAVER = "Battery Saver on"
        const val NOTE_SMALL = 11.0
        const val NOTE_SUB = "Visualizer paused"
        const val OUT_S = 3.0
        const val PUSH = 0.012
        const val RATE = 1.5
        const val RING = 400.0
        const val STEP = 7
        const val SUB = 0.008333333333333333
        const val SURGE = 2.5
        const val SWELL = 0.12
        const val TRACE = 0.14
        const val TYPE_MS = 110L
        const val T_FF = 0.08
        const val T_FS = 4.0
        const val T_HI = 0.1
        const val T_LOW = 0.15
        const val VEIL_IN = 0.45
        const val VEIL_RIM = 0.72
        const val W1 = 30.0
        const val W2 = 8.0
        const val ZED = 120.0

        fun Double.clamp(lo: Double, hi: Double): Double =
            if (this < lo) lo else if (this > hi) hi else this

        @JvmStatic
        fun make(c: Context, wake: Runnable, saver: BooleanSupplier, low: BooleanSupplier): Extra =
            Hyper(Ear(c.applicationContext, wake), { saver.asBoolean }, { low.asBoolean })
    }
}
