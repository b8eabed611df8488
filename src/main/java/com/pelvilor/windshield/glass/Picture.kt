/*
 * Renders one frame of the sky view onto an Android Canvas. draw fills the ground colour, may add
 * a satin sheen, then a camera glass layer, then the scene in a centred 1000-unit design square.
 * That square holds extras, the sphere with its zodiac, grid, bodies and labels, the dial, clock
 * text and instruments. Buttons and the lens message are drawn last, in screen pixels. The object
 * holds shared mutable state: reused Paint objects, shaders cached by surface size, and the mirror
 * and TEXT_A flags that draw sets before the helpers read them, so calls must not overlap.
 */
package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Picture {
    const val MONO_ASSET = "fonts/dm-mono-400.ttf"
    const val COND_ASSET = "fonts/sofia-250.ttf"
    const val COND300_ASSET = "fonts/sofia-300.ttf"

    /**
     * Inputs for one draw call: a time passed through to the scene's animations, the display
     * density for screen-pixel sizes, an optional status line and the scene. With a null scene
     * only the ground, the optional satin and the status are drawn.
     */
    class Frame @JvmOverloads constructor(
        @JvmField val time: Long,
        @JvmField val dens: Float,
        @JvmField val status: String?,
        @JvmField val scene: Scene? = null,
    )

    const val SK_MIN = 0.6
    private const val Z_LOW = 0.42
    /**
     * Alpha factors: LINE_A for the strong grid line, rims and the dial frame, FAINT_A for the
     * other grid lines, leaders and the breathing circle.
     */
    const val LINE_A = 0.46f
    const val FAINT_A = 0.16f

    @JvmField val NIGHT = 0xFF0D0C0B.toInt()
    @JvmField val BLUE = 0xFF0A0E30.toInt()
    /**
     * Also the fill for BK ink in body, so those shapes paint over in the background colour.
     */
    @JvmField var GROUND = NIGHT        // opaque colour beneath everything

    /**
     * When true, draw lays a faint radial sheen over the ground before anything else.
     */
    @JvmField var satin = false

    /**
     * Surface size last seen by satinDraw; a change rebuilds the satin gradient.
     */
    private var satinW = 0
    private var satinH = 0

    private val satinP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
    }

    private val satinM = Matrix()

    /**
     * The gradient is a unit circle at the origin, and each frame a local matrix stretches it to
     * an ellipse 0.95w by 0.55h, tilts it and moves it. With no tilt the centre sits at (0.32w,
     * 0.15h). With big.tx = 1 it moves left to 0.04w, and with big.ty = 1 it moves down to 0.35h.
     */
    private fun satinDraw(c: Canvas, w: Int, h: Int, sc: Scene?) {
        if (w != satinW || h != satinH) {
            satinW = w
            satinH = h
            satinP.shader = RadialGradient(
                0f, 0f, 1f,
                intArrayOf(
                    Color.argb(0x1E, 0x40, 0x56, 0xAA),
                    Color.argb(0x0C, 0x40, 0x56, 0xAA),
                    Color.argb(0x00, 0x40, 0x56, 0xAA),
                ),
                floatArrayOf(0.0f, 0.45f, 1.0f),
                Shader.TileMode.CLAMP,
            )
        }
        val b = sc?.glass?.big
        val ox = (b?.tx ?: 0.0).toFloat()
        val oy = (b?.ty ?: 0.0).toFloat()
        // the sheen drifts against the big ball's tilt
        satinM.setScale(0.95f * w, 0.55f * h)
        // Rotating before translating turns the ellipse about its own centre rather than about a
        // screen point.
        satinM.postRotate(-24f)
        satinM.postTranslate(
            (0.32f - 0.28f * ox) * w,
            (0.15f + 0.2f * oy) * h,
        )
        satinP.shader.setLocalMatrix(satinM)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), satinP)
    }

    /**
     * Gain for the sky-glow gradients: 0.55 while the camera picture shows, otherwise 1.
     */
    fun skg(): Float = if (mirror) 0.55f else 1f

    // set from the lens each frame: the live camera picture is showing
    @JvmField var mirror = false
    /**
     * Base text alpha. draw resets it every frame to 0.78 with the camera picture on and to 0.72
     * otherwise.
     */
    @JvmField var TEXT_A = 0.72f

    /**
     * TEXT carries its own alpha byte, whereas CUR and ACC are opaque and take their alpha from
     * col.
     */
    @JvmField val TEXT = (0xB7 shl 24) or 0xD9CDB8
    @JvmField val CUR = 0xFFD9CDB8.toInt()
    @JvmField val ACC = 0xFFD9A066.toInt()

    // setting the mono face also updates the paints that draw with it
    @JvmStatic
    var mono: Typeface = Typeface.MONOSPACE
        set(v) {
            field = v; ink.typeface = v; letter.typeface = v; word.typeface = v
        }

    @JvmStatic
    var cond: Typeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)

    @JvmStatic
    var cond300: Typeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)

    /**
     * Centred mono paint, used in this object only for the status line.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        textAlign = Paint.Align.CENTER
    }
    /**
     * Shared by zodiac labels, the galaxy, names and buttons. nameDraw and buttonsDraw change its
     * size, style and alignment, and both leave it as FILL and LEFT.
     */
    private val word =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE } // left aligned
    /**
     * The one stroke paint for every line here; plain() resets it so dashes and caps from an
     * earlier draw do not leak into the next.
     */
    private val st = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * The one fill paint; each use resets it first, and any shader set on it is cleared right
     * after drawing.
     */
    private val fl = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Centred paint for body symbols; glyphDraw sets its size from the mark and leaves its style
     * as FILL.
     */
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        textAlign = Paint.Align.CENTER
    }

    /**
     * Sky grid on the sphere, sampled every 5 degrees. It has a wider, stronger ring at altitude 0
     * that keeps full width at any depth, rings at 30 and 60, and two meridians at azimuth 0 and
     * 90 that cross the zenith and fade with F.
     */
    @JvmField val SKL = listOf(
        Line(true, 1.4, true, false, skRing(0.0, 5.0)),
        Line(false, 1.0, false, false, skRing(30.0, 5.0)),
        Line(false, 1.0, false, false, skRing(60.0, 5.0)),
        Line(false, 1.0, false, true, skRib(0.0, 5.0)),
        Line(false, 1.0, false, true, skRib(90.0, 5.0)),
    )

    /**
     * body blends each ink from its near to its far values by kf. BH and SKG are absent because
     * body draws them as gradients, so any other ink missing here makes getValue throw.
     */
    private val STYLE = mapOf(
        Ink.BL to Style(0.3f, 0.0f, 0.9f, 0.0f, 0.9f, false),
        Ink.BG to Style(0.1f, 0.1f, 0.7f, 0.45f, 0.45f, false),
        Ink.BB to Style(0.26f, 0.07f, 0.5f, 0.0f, 0.75f, true),
        Ink.BR to Style(0.2f, 0.07f, 0.5f, 0.0f, 0.75f, true),
        Ink.BB2 to Style(0.14f, 0.04f, 0.5f, 0.0f, 0.55f, true),
        Ink.BR2 to Style(0.13f, 0.04f, 0.5f, 0.0f, 0.55f, true),
        Ink.BR3 to Style(0.06f, 0.04f, 0.5f, 0.0f, 0.35f, true),
        Ink.BK to Style(0.5f, 0.0f, 0.5f, 0.0f, 0.55f, true),
        Ink.BW to Style(1.0f, 0.0f, 0.5f, 0.0f, 0.75f, true),
        Ink.BS to Style(0.85f, 0.0f, 0.6f, 1.0f, 1.0f, false),
        Ink.BF to Style(0.0f, 0.0f, 0.9f, 0.8f, 0.8f, false),
        Ink.BF_THIN to Style(0.0f, 0.0f, 0.5f, 0.6f, 0.6f, false),
        Ink.BO to Style(0.0f, 0.0f, 1.1f, 1.0f, 1.0f, false),
    )

    // the glass shaders are rebuilt only when the surface size changes
    private var glassW = 0
    private var glassH = 0
    /**
     * Both shaders are built in glassDraw on a unit circle and placed on the surface by a local
     * matrix.
     */
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
    private val vignette = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Opaque base of the glass layer, painted under the camera picture.
     */
    @JvmField val GLASS_BG = 0xFF050505.toInt()

    /**
     * Serif italic paint for the lens message.
     */
    private val say = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC) }

    private fun lerp(a: Float, b: Float, k: Float) = a + (b - a) * k

    /**
     * Smoothstep: clamps to [0,1], then 3x² − 2x³. So ease(0.25) = 0.15625, ease(0.5) = 0.5, and
     * any input at or below 0 gives 0 while any at or above 1 gives 1.
     */
    fun ease(x0: Double): Double {
        val x = if (x0 < 0.0) 0.0 else if (x0 > 1.0) 1.0 else x0
        return x * x * (3 - 2 * x)
    }

    /**
     * True for portrait surfaces at most 600 density units wide. For example, 1080x2340 at density
     * 2.75 is about 393 wide, so it counts as a phone; a landscape surface never does.
     */
    fun phone(w: Int, h: Int, dens: Float) = w / dens <= 600f && h > w

    /**
     * Keeps the RGB of c and replaces its alpha with a, clamped to [0,1] and scaled to 0..255 with
     * truncation. So col(CUR, 0.5f) gets alpha 127, and any alpha already in c, as in TEXT, is
     * dropped.
     */
    fun col(c: Int, a: Float): Int {
        val al = (maxOf(0f, minOf(1f, a)) * 255).toInt()
        return Color.argb(al, Color.red(c), Color.green(c), Color.blue(c))
    }

    @JvmStatic
    fun draw(c: Canvas, w: Int, h: Int, f: Frame) {
        c.drawColor(GROUND)
        val sc = f.scene
        if (satin) satinDraw(c, w, h, sc)
        // Set before any scene drawing, because skg, window, body and the glow in sphere read
        // mirror, and the label alphas read TEXT_A.
        mirror = sc?.lens?.on == true
        TEXT_A = if (mirror) 0.78f else 0.72f
        if (sc != null) glassDraw(c, w, h, sc, f.time)
        if (sc != null) {
            // the scene is laid out on a 1000x1000 square centred on the screen
            val s = minOf(w, h) / 1000f
            c.save()
            // For 1080x2340, s = 1.08 and the square is shifted by (0, 630), so it sits centred
            // vertically.
            c.translate((w - s * 1000) / 2f, (h - s * 1000) / 2f)
            c.scale(s, s)
            val phone = Picture.phone(w, h, f.dens)
            // The scene keeps the real surface size and density for its own layout calls.
            sc.scrW = w
            sc.scrH = h
            sc.dens = f.dens
            // The finally restores the canvas even if a scene step throws, so the save count stays
            // balanced.
            try {
                sc.extra?.draw(c, sc.stage, f.time, phone, false)
                // cssMin is the shorter side in density units; with the density it picks the sky
                // detail level.
                sphere(c, sc, f, phone, minOf(w, h).toDouble() / f.dens, f.dens.toDouble())
                calDraw(c, sc, f.time, phone)
                sc.clock.textDraw(c, phone, sc.labelAlpha(f.time), f.time)
                // The last argument is screen pixels per density unit divided by the design scale,
                // a density expressed in design units.
                sc.instruments.draw(c, sc.glass, f.time, sc.labelAlpha(f.time), phone, f.dens.toDouble() / s)
            } finally { c.restore() }
            // drawn in screen pixels, outside the design scale
            buttonsDraw(c, sc, w, f)
            msgDraw(c, sc, w, h, f)
        }
        // The status line is centred, 11 density units tall, with its baseline 120 units above the
        // bottom edge.
        f.status?.let {
            ink.color = TEXT; ink.textSize = f.dens * 11f
            c.drawText(it, w / 2f, h - f.dens * 120f, ink)
        }
    }

    /**
     * Samples a full circle at one altitude from azimuth 0 up to 360 inclusive. A step of 5 gives
     * 73 points, so the ring ends where it began.
     */
    fun skRing(alt: Double, step: Double): List<DoubleArray> =
        (0..(360 / step).toInt()).map { Sky.skyVec(it * step, alt) }

    // A meridian from the horizon over the zenith down to the opposite horizon.
    fun skRib(az: Double, step: Double): List<DoubleArray> {
        // With step 5, n = 18 and there are 37 points. k from 0 to 18 climbs azimuth az from
        // altitude 0 to 90. k from 19 to 36 descends at az + 180 from 85 back to 0.
        val n = (90 / step).toInt()
        return (0..2 * n).map { k -> if (k <= n) Sky.skyVec(az, k * step) else Sky.skyVec(az + 180, 180.0 - k * step) }
    }

    /**
     * A polyline on the sky. ln picks LINE_A over FAINT_A, w is the base stroke width, hz keeps
     * full width whatever the depth, rib lets the caller's fade factor f apply, and pts are the
     * sky vectors.
     */
    class Line(val ln: Boolean, val w: Double, val hz: Boolean, val rib: Boolean, val pts: List<DoubleArray>)

    /**
     * Near and far fill alpha, stroke width, near and far stroke alpha, and whether the stroke is
     * dashed.
     */
    private class Style(
        val fill: Float,
        val fillFar: Float,
        val w: Float,
        val stroke: Float,
        val strokeFar: Float,
        val dash: Boolean,
    )

    /**
     * Projects each line at radius d, then draws it two segments at a time (points i, i+1, i+2,
     * stepping by 2). Each pair is styled from the depth of its middle point, and lines with fewer
     * than three points draw nothing. A non-null tint replaces the CUR colour and the ln alpha,
     * and gives round caps.
     */
    fun sphLines(c: Canvas, lines: List<Line>, proj: Proj, d: Double, f: Double, tint: Int? = null) {
        for (l in lines) {
            val pp = l.pts.map { proj.at(it, d) }
            var i = 0
            while (i + 2 < pp.size) {
                // z widens pairs toward the viewer (width factor 1 + 0.5z) and dims those turned
                // away (alpha factor min(1, 1 + 0.6z)).
                val z = (pp[i + 1][2] - l.pts[i + 1][2] * proj.cos)
                // segments behind the sphere get thinner, fainter and dashed
                val bF = maxOf(0.0, -pp[i + 1][2])
                // bDepth ramps from 0 to 1 over the first 0.10 of depth behind the limb.
                val bDepth = ease(bF / 0.10)
                // At depth −0.05, bDepth is 0.5 and bDash is about 1.07; at depth −0.77 or deeper
                // it is 3.1. Each dash is base·(5 − bDash) on and base·bDash off, with base =
                // len/10, so one dash cycle spans half the pair's length.
                val bDash = (bDepth * 0.4 + minOf(1.0, bF / 0.77) * 0.22) * 5.0
                // Width never falls below 0.6.
                val a = (l.w * (1 + 0.5 * z) * (if (l.hz) 1.0 else 0.6 + 0.4 * ease(abs(pp[i + 1][2]) / 0.30)) * (1 - 0.15 * bDepth)).coerceAtLeast(0.6)
                val away = minOf(1.0, 1 + 0.6 * z) * (if (l.rib) f else 1.0) * (1 - 0.2 * bDepth)
                val pa = Path().apply {
                    moveTo(pp[i][0].toFloat(), pp[i][1].toFloat()); lineTo(pp[i + 1][0].toFloat(), pp[i + 1][1].toFloat()); lineTo(pp[i + 2][0].toFloat(), pp[i + 2][1].toFloat())
                }
                val len = hyp(pp[i], pp[i + 1]) + hyp(pp[i + 1], pp[i + 2])
                val base = len / 10
                st.reset(); st.isAntiAlias = true; st.style = Paint.Style.STROKE
                st.color = if (tint != null) col(tint, away.toFloat()) else col(CUR, ((if (l.ln) LINE_A else FAINT_A) * away).toFloat())
                st.strokeWidth = a.toFloat()
                if (tint != null) st.strokeCap = Paint.Cap.ROUND
                // A solid line is used for near-front pairs and for zero-length pairs, which would
                // otherwise get a zero-length dash pattern.
                if (bDash < 0.02 || len <= 0) { /* a solid line */ } else st.pathEffect =
                    DashPathEffect(floatArrayOf((base * (5 - bDash)).toFloat(), (base * bDash).toFloat()), 0f)
                if (away > 0.001) c.drawPath(pa, st)
                i += 2
            }
        }
    }

    /**
     * Screen distance between two projected points, ignoring depth.
     */
    private fun hyp(a: DoubleArray, b: DoubleArray) = sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]))

    /**
     * Returns st freshly reset as an anti-aliased stroke. Callers set colour and width in apply,
     * then draw with st in also, since both are the same paint.
     */
    private fun plain(): Paint {
        st.reset(); st.isAntiAlias = true; st.style = Paint.Style.STROKE; return st
    }

    /**
     * Draws the sphere at centre (500, 500) with radius R in design units. The order is zodiac,
     * clock ring, breathing circle, compass letters, rim shade, glow, rim, window, grid, galaxy
     * and "you", then each body with its leader and label, the plane and the label layout. F is 1
     * once proj.sin reaches 0.45 and 0.5 at 0.225; it dims the rim, ribs and leaders.
     */
    private fun sphere(c: Canvas, sc: Scene, f: Frame, phone: Boolean, cssMin: Double, dpr: Double) {
        val R = sc.DR
        val gl = sc.glass
        val t = f.time
        val curL = if (phone) 1.5 else 1.0
        val at = sc.sky(t, curL, Sky.detPx(cssMin, dpr))
        val proj = gl.proj()
        val F = minOf(1.0, proj.sin / 0.45)
        val labelA = sc.labelAlpha(f.time)

        val bigS = if (phone) 21f else 11f
        sc.youLay(phone, f.time)
        zodiacDraw(c, sc, at, proj, f, phone, labelA, bigS)

        val H = gl.mat()
        sc.clock.ringDraw(c, H, f.time)
        c.save()
        // the glass transform, applied about the centre (500, 500)
        c.concat(Matrix().apply { setValues(floatArrayOf(H.a.toFloat(), H.c.toFloat(), (500 - H.a * 500 - H.c * 500).toFloat(), H.b.toFloat(), H.d.toFloat(), (500 - H.b * 500 - H.d * 500).toFloat(), 0f, 0f, 1f)) })
        val bt = sc.breath()
        // With bt at 0 the circle has radius 0.9(R − 12) at half FAINT_A; with bt at 1 it has
        // radius R − 12 at full FAINT_A.
        plain().apply { color = col(CUR, (0.5 + 0.5 * bt).toFloat() * FAINT_A); strokeWidth = 1f }.also {
            c.drawCircle(500f, 500f, ((R - 12) * (0.9 + 0.1 * bt)).toFloat(), st)
        }
        c.restore()
        // compass letters just outside the rim
        if (labelA > 0.003f) {
            letter.textSize = bigS; letter.letterSpacing = if (phone) 0.06f else 0.12f
            letter.color = col(CUR, TEXT_A * labelA)
            for ((k, s) in listOf("N", "E", "S", "W").withIndex()) {
                val a = k * 90 * RAD
                // Angles run clockwise from straight up, so N starts at (500, 500 − (R + 16)) and
                // E to its right, before gl.rot turns them with the glass. zodiacDraw uses the
                // same positions.
                val p = gl.rot(500 + (R + 16) * sin(a), 500 - (R + 16) * cos(a))
                // The +4 lowers the baseline so the centred letter sits on the point.
                c.drawText(s, p[0].toFloat(), (p[1] + 4).toFloat(), letter)
            }
        }

        fl.reset(); fl.isAntiAlias = true
        // The rim shade is transparent out to half the radius, then rises to 0.10·skg at the rim.
        fl.shader = RadialGradient(500f, 500f, R.toFloat(),
            intArrayOf(col(CUR, 0f), col(CUR, 0f), col(CUR, 0.10f * skg())),
            floatArrayOf(0.0f, 0.5f, 1.0f), Shader.TileMode.CLAMP)
        c.drawCircle(500f, 500f, R.toFloat(), fl); fl.shader = null

        // a soft glow around the first body, clipped to the sphere
        val dir = if (mirror) null else at?.v?.get(0)
        if (dir != null) {
            // nS is 0.45 at depth −0.2, 0.725 at depth 0.1 and 1.0 from depth 0.4.
            val pS = proj.at(dir, R); val nS = ease((pS[2] + 0.2) / 0.6) * 0.55 + 0.45
            val rP = Math.round(R * 0.62).toFloat()
            // The clip keeps the glow inside the sphere, and the save/restore pair removes it
            // afterwards.
            c.save(); c.clipPath(Path().apply { addCircle(500f, 500f, R.toFloat(), Path.Direction.CW) })
            fl.shader = RadialGradient(pS[0].toFloat(), pS[1].toFloat(), rP,
                intArrayOf(col(CUR, (0.12 * nS).toFloat()), col(CUR, 0f)), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(pS[0].toFloat(), pS[1].toFloat(), rP, fl); fl.shader = null
            c.restore()
        }

        plain().apply { color = col(CUR, (LINE_A * 0.9 * F).toFloat()); strokeWidth = 2f }.also {
            c.drawCircle(500f, 500f, R.toFloat(), st)
        }

        window(c, 500.0, 500.0, R)

        sphLines(c, SKL, proj, R, F)
        sc.galaxy.draw(c, sc, proj, R, f.time, phone, labelA, sc.labShowing(f.time), word)
        sc.you.draw(gl.big.tx, gl.big.ty, gl.upZSign)

        sc.you.paint(c, f.time)

        // Without a sky sample, the bodies and sc.layout are skipped, but the plane is still
        // drawn.
        if (at == null) { sc.galaxy.planeNear(c, proj, R, sc.you.r, labelA, phone, word); return }
        for (i in Sky.PL.indices) {
            val v = at.v[i]; val fr = at.fr[i]; val p = proj.at(v, R)
            val bFront = v[2] >= 0
            // Front bodies shrink by 30% of any negative gap between projected depth and
            // v[2]·proj.cos; bodies in the back hemisphere are fixed at 0.62.
            val bR = if (bFront) minOf(0.0, p[2] - v[2] * proj.cos) * 0.3 + 1.0 else 0.62
            // b is then scaled from 0.66 at depth −1 to 1.0 at depth 1.
            val b = (bR * (0.66 + 0.34 * ease((p[2] + 1) / 2))).toFloat()
            // far/near switch with hysteresis around the limb
            val farNow = if (sc.far[i]) p[2] < 0.03 else p[2] < -0.03
            // On first sighting the state is recorded with farAt at 0; later, only a real flip
            // stamps t, which farK reads.
            if (!sc.farSet[i]) {
                sc.farSet[i] = true; sc.far[i] = farNow; sc.farAt[i] = 0L
            } else if (farNow != sc.far[i]) {
                sc.far[i] = farNow; sc.farAt[i] = t
            }
            val kf = sc.farK(i, t)
            val mark = sc.labels.marks[i]
            // The mark gets this frame's position, depth and extent for the label layout.
            mark.X = p[0]; mark.Y = p[1]; mark.depth = p[2]
            mark.r = fr.ext; mark.far = farNow; mark.on = true
            // the body's own up and right directions on screen
            val pu = proj.at(fr.up, 1.0); val pr = proj.at(fr.rt, 1.0)
            // Projecting unit vectors at radius 1 about the centre leaves their screen directions
            // as offsets from 500.
            val upx = pu[0] - 500; val upy = pu[1] - 500
            val rtx = pr[0] - 500; val rty = pr[1] - 500
            val lu = sqrt(upx * upx + upy * upy)
            // Only a clear up direction (length above 0.04) replaces the stored one, so a body
            // seen end-on keeps its last orientation. Until one is seen, hasU stays false and the
            // body art is not drawn.
            if (lu > 0.04) { sc.ux[i] = upx / lu; sc.uy[i] = upy / lu; sc.hasU[i] = true }
            if (sc.hasU[i]) {
                // side is the 2D cross product of the stored up and the right vector. Its sign,
                // updated only when clearly non-zero or still unset, mirrors the art so its right
                // side matches the body's.
                val side = -sc.uy[i] * rtx + sc.ux[i] * rty
                if (abs(side) > 0.04 || sc.side[i] == 0) sc.side[i] = if (side < 0) -1 else 1
            }
            // leader from the body down to its foot on the horizon plane
            val dp = proj.at(doubleArrayOf(v[0], v[1], 0.0), R)
            val ldx = dp[0] - p[0]; val ldy = dp[1] - p[1]; val ldl = sqrt(ldx * ldx + ldy * ldy)
            val markR = fr.r + 2.0
            // A leader is drawn only for front bodies whose foot lies beyond the mark radius; it
            // starts at markR from the body's centre.
            if (bFront && ldl > markR + 1) {
                plain().apply {
                    color = col(CUR, (FAINT_A * 0.9 * F).toFloat()); strokeWidth = 0.8f
                }.also {
                    c.drawLine((p[0] + ldx / ldl * markR).toFloat(), (p[1] + ldy / ldl * markR).toFloat(), dp[0].toFloat(), dp[1].toFloat(), st)
                }
            }
            c.save(); c.translate(p[0].toFloat(), p[1].toFloat())
            if (sc.hasU[i]) {
                val sd = sc.side[i].toDouble()
                val ux = sc.ux[i]
                val uy = sc.uy[i]
                c.save()
                // Local x maps to (−uy·sd, ux·sd) and local y to (−ux, −uy), so the art's −y
                // points along the stored up and its x along the side-signed perpendicular.
                c.concat(Matrix().apply { setValues(floatArrayOf((-uy * sd).toFloat(), (-ux).toFloat(), 0f, (ux * sd).toFloat(), (-uy).toFloat(), 0f, 0f, 0f, 1f)) })
                body(c, fr, b, kf)
                c.restore()
            }
            // The label is drawn in the body's translated space, so its mark offsets are relative
            // to the body.
            if (labelA > 0.003f) glyphDraw(c, mark, i, b, kf, labelA, phone, if (sc.nameShows(i, t)) Sky.PL[i].first else null)
            c.restore()
        }
        sc.galaxy.planeNear(c, proj, R, sc.you.r, labelA, phone, word)
        // Runs after every mark for this frame has been updated.
        sc.layout(t, phone, bigS, letter, glyph, R)
    }

    /**
     * Marks 0..n−1 are the bodies and n..2n−1 their zodiac ring marks. When z.at reports nothing
     * to show, the ring marks are switched off and nothing is drawn. Body marks are refreshed
     * before z.lay so the avoid circles use this frame's positions.
     */
    private fun zodiacDraw(c: Canvas, sc: Scene, sky: SkyAt?, proj: Proj, f: Frame, phone: Boolean, lab: Float, labSize: Float) {
        val z = sc.zodiac
        val m = sc.labels.marks
        val n = Sky.PL.size
        val R = sc.DR
        if (!z.at(f.time, sc.lat, sc.lon)) {
            for (i in 0 until n) m[n + i].on = false
            return
        }
        if (sky != null) for (i in 0 until n) {
            val p = proj.at(sky.v[i], R)
            m[i].X = p[0]; m[i].Y = p[1]; m[i].r = sky.fr[i].ext; m[i].on = true
        }
        // On a phone cs is 20, so spanPx is 15.6 and each avoided body gets about 10.9 added to
        // its radius.
        val cs = if (phone) 20.0 else 13.0; val spanPx = 0.78 * cs

        // positions of the compass letters, kept clear by the zodiac labels
        val gs = (0 until 4).map { k ->
            val a = k * 90 * RAD
            sc.glass.rot(500 + (16 + R) * sin(a), 500 - (16 + R) * cos(a))
        }
        // Indices past the bodies are kept only if their marks are on.
        val onPl = giveWay().filter { m[it].on }
        val avoid = onPl.map { doubleArrayOf(m[it].X, m[it].Y, m[it].r + 0.7 * spanPx) }
        z.lay(proj, R, cs, labSize.toDouble(), gs, sc.clock.boxes(phone), avoid, f.time, sc.glass.calm, sc.labShowing(f.time))
        z.drawLines(c, f.time, sc.glass.calm)
        z.drawLabels(c, lab, phone, f.time, sc.glass.calm, sc.signNamed(f.time), word)

        for (i in 0 until n) {
            val mk = m[n + i]
            // A ring mark shows only while the zodiac is flat and has a ring point for that body.
            if (!z.flat || i >= z.ringAt.size) { mk.on = false; continue }
            val ft = z.ringAt[i]
            mk.X = ft[0]; mk.Y = ft[1]; mk.r = 2.5; mk.far = false; mk.depth = 0.0; mk.on = true
            val mA = z.markAlpha(i, f.time, sc.glass.calm)
            fl.reset(); fl.isAntiAlias = true; fl.color = col(ACC, mA)
            c.drawCircle(ft[0].toFloat(), ft[1].toFloat(), 2.5f, fl)
            if (lab > 0.003f) {
                c.save(); c.translate(ft[0].toFloat(), ft[1].toFloat())
                // kf is 0 here, so the ring label always uses its near fill; mA serves as its
                // opacity.
                glyphDraw(c, mk, i, mA, 0f, lab, phone, if (sc.nameShows(mk.id, f.time)) Sky.PL[i].first else null)
                c.restore()
            }
        }
    }

    // indices of the marks the zodiac labels must keep clear of
    fun giveWay(): List<Int> = (0 until Sky.PL.size).toList() + Labels.GC + (Labels.NG until Labels.NG + Labels.NG_N).toList()

    /**
     * Draws a thin ring just outside radius r and a short highlight arc just inside it. For r =
     * 400 the ring sits at 408 and the arc at 382. The arc spans 34 degrees from −152, and Canvas
     * angles run clockwise from three o'clock, so it sits upper-left.
     */
    fun window(c: Canvas, cx: Double, cy: Double, r: Double) {
        val gap = maxOf(3.0, r * 0.02)
        val d = r - maxOf(4.0, r * 0.045)
        val b = r + gap
        plain().apply {
            color = col(CUR, 0.16f); strokeWidth = 1f
        }.also {
            c.drawCircle(cx.toFloat(), cy.toFloat(), b.toFloat(), st)
        }
        plain().apply {
            color = col(CUR, TEXT_A * if (mirror) 0.25f else 0.4f); strokeWidth = 1.4f; strokeCap =
            Paint.Cap.ROUND
        }.also {
            c.drawArc(RectF((cx - d).toFloat(), (cy - d).toFloat(), (cx + d).toFloat(), (cy + d).toFloat()), -152f, 34f, false, st)
        }
    }

    /**
     * Draws each art op, clipped to its path if one is given (or to outside it when out is set),
     * saving and restoring per op. BH is an accent glow that weakens from 1 to 0.45 as kf goes far
     * and is fixed at 0.6 while the camera picture shows. Gradient radii are floored at 0.01
     * because RadialGradient needs a positive radius.
     */
    private fun body(c: Canvas, fr: Art, op: Float, kf: Float) {
        for (o1 in fr.ops) {
            if (o1.clip != null) { c.save(); if (o1.out) c.clipOutPath(o1.clip) else c.clipPath(o1.clip) }
            when (o1.ink) {
                Ink.BH -> {
                    fl.reset(); fl.isAntiAlias = true
                    val a = (if (mirror) 0.6f else lerp(1f, 0.45f, kf)) * op
                    fl.shader = RadialGradient(0f, 0f, maxOf(0.01f, o1.r),
                        intArrayOf(col(ACC, 0.85f * a), col(ACC, 0.42f * a), col(ACC, 0f)),
                        floatArrayOf(0.0f, 0.37f, 1.0f), Shader.TileMode.CLAMP)
                    c.drawPath(o1.path, fl); fl.shader = null
                }
                Ink.SKG -> {
                    fl.reset(); fl.isAntiAlias = true
                    fl.shader = RadialGradient(0f, 0f, maxOf(0.01f, o1.r),
                        intArrayOf(col(CUR, 0f), col(CUR, 0f), col(CUR, 0.10f * op * skg())),
                        floatArrayOf(0.0f, 0.5f, 1.0f), Shader.TileMode.CLAMP)
                    c.drawPath(o1.path, fl); fl.shader = null
                }
                else -> {
                    val sty = STYLE.getValue(o1.ink)
                    // BL takes its near fill from the op's bo. For BB, the fill is 0.26·op when
                    // near, 0.07·op when far and 0.165·op at kf 0.5.
                    val fA = lerp(if (o1.ink == Ink.BL) o1.bo else sty.fill, sty.fillFar, kf) * op
                    if (fA > 0.002f) {
                        fl.reset(); fl.isAntiAlias = true
                        fl.color = col(if (o1.ink == Ink.BK) GROUND else ACC, fA); c.drawPath(o1.path, fl)
                    }
                    val sA = lerp(sty.stroke, sty.strokeFar, kf) * op
                    if (sA > 0.002f && sty.w > 0f) {
                        plain().apply {
                            color = col(ACC, sA); strokeWidth = sty.w
                            strokeCap =
                                if (o1.ink == Ink.BF || o1.ink == Ink.BF_THIN) Paint.Cap.ROUND else Paint.Cap.BUTT
                            strokeJoin = Paint.Join.ROUND
                            // BS strokes turn dashed once kf passes 0.5.
                            if (sty.dash || (o1.ink == Ink.BS && kf > 0.5f)) pathEffect = DashPathEffect(
                                floatArrayOf(1.3f, 1.9f), 0f,
                            )
                        }
                        c.drawPath(o1.path, st)
                    }
                }
            }
            if (o1.clip != null) c.restore()
        }
    }

    /**
     * Draws the leader from Labels.lead (none when it returns null), then either the name or the
     * body's symbol, at the mark's offset. The leader's dash uses a fixed 4-unit cycle; at full
     * depth it is 3.1 on and 0.9 off… more precisely 4 − bDash on, where bDash reaches 2.48 at
     * full depth.
     */
    private fun glyphDraw(c: Canvas, m: Mark, j: Int, op: Float, kf: Float, lab: Float, phone: Boolean, name: String?) {
        val pl = Labels.lead(m)
        // the leader fades and dashes as the mark goes behind the sphere
        val bF = maxOf(0.0, -m.depth)
        val bDepth = ease(bF / 0.10)
        val bDash = (0.4 * bDepth + minOf(1.0, bF / 0.77) * 0.22) * 4.0
        if (pl != null) plain().apply {
            color = col(CUR, TEXT_A * 0.75f * lab * op); strokeWidth = (0.9 - bDepth * 0.25).toFloat(); strokeCap =
            Paint.Cap.ROUND
            if (bDash < 0.02) {
                /* a solid line */
            } else pathEffect = DashPathEffect(floatArrayOf((4.0 - bDash).toFloat(), bDash.toFloat()), 0f)
        }.also {
            c.drawLine(pl[0], pl[1], pl[2], pl[3], st)
        }
        glyph.textSize = m.f.toFloat()

        if (name != null) {
            nameDraw(c, m, name, op, kf, lab, phone); return
        }
        val s = "${Sky.PL[j].second}\uFE0E"  // VS15 asks for the text (non-emoji) form
        val aFill = lerp(1f, 0.0f, kf) * TEXT_A * lab * op
        if (aFill > 0.002f) {
            glyph.style = Paint.Style.FILL; glyph.color = col(CUR, aFill)
            c.drawText(s, m.ox.toFloat(), m.oy.toFloat(), glyph)
        }
        // The outline width grows from 0.45 to 0.9 on larger screens and from 0.7 to 1.4 on
        // phones. Since the fill fades at the same time, far bodies show as hollow outlines.
        glyph.style = Paint.Style.STROKE; glyph.strokeWidth = lerp(if (phone) 0.7f else 0.45f, if (phone) 1.4f else 0.9f, kf)
        glyph.color = col(CUR, TEXT_A * lab * op)
        c.drawText(s, m.ox.toFloat(), m.oy.toFloat(), glyph)
        glyph.style = Paint.Style.FILL
    }

    /**
     * cy is the glyph's vertical middle for baseline oy, and the name's baseline is shifted so the
     * word's middle lands there too. Labels.SX for the slot picks the alignment: 0 centres on ox,
     * a positive value starts at the box's left edge, a negative value ends at its right edge. The
     * fill fades and the outline rises with kf.
     */
    private fun nameDraw(c: Canvas, m: Mark, name: String, op: Float, kf: Float, lab: Float, phone: Boolean) {
        val fm = glyph.fontMetrics
        val cy = m.oy + (fm.ascent + fm.descent) / 2
        word.textSize = if (phone) 21f else 11f; word.letterSpacing = if (phone) 0.06f else 0.12f
        val wfm = word.fontMetrics
        val baseline = (cy - (wfm.ascent + wfm.descent) / 2).toFloat()
        // align the name toward the side its slot sits on
        val al = Labels.SX[m.slot % 8]
        val tx: Float
        if (al == 0) { word.textAlign = Paint.Align.CENTER; tx = m.ox.toFloat() }
        else if (al > 0) { word.textAlign = Paint.Align.LEFT; tx = (m.ox - m.w / 2).toFloat() }
        else { word.textAlign = Paint.Align.RIGHT; tx = (m.ox + m.w / 2).toFloat() }
        val s = name.uppercase()
        val aFill = lerp(1f, 0f, kf) * TEXT_A * lab * op
        if (aFill > 0.002f) {
            word.style = Paint.Style.FILL; word.color = col(CUR, aFill); c.drawText(s, tx, baseline, word)
        }
        val aS = kf * TEXT_A * lab * op
        if (aS > 0.002f) {
            word.style = Paint.Style.STROKE; word.strokeWidth = if (phone) 1.4f else 0.7f
            word.color = col(CUR, aS)
            c.drawText(s, tx, baseline, word)
        }
        word.style = Paint.Style.FILL; word.textAlign = Paint.Align.LEFT
    }

    /**
     * A small dial at (500, 822), scaled by 1.3 on phones: a 28-unit square, a fixed short tick, a
     * hand turned by sc.sway() and a centre dot. It is skipped when its alpha is below 0.003.
     */
    private fun calDraw(c: Canvas, sc: Scene, now: Long, phone: Boolean) {
        val a = sc.cal.alpha(now, sc.labClass(now)); if (a < 0.003f) return
        c.save(); c.translate(500f, 822f); if (phone) c.scale(1.3f, 1.3f)
        plain().apply { color = col(CUR, LINE_A * a); strokeWidth = 1.2f }.also { c.drawRect(-14f, -14f, 14f, 14f, st) }
        // Reuses the frame's stroke settings still on st.
        c.drawLine(0f, 0f, -1.5f, 9f, st)
        c.save(); c.rotate(sc.sway().toFloat())
        plain().apply { color = col(ACC, a); strokeWidth = 2f; strokeCap = Paint.Cap.ROUND }.also {
            c.drawLine(0f, 0f, 5.5f, -8.5f, st)
        }
        c.restore()
        fl.reset(); fl.isAntiAlias = true; fl.color = col(ACC, a); c.drawCircle(0f, 0f, 1.6f, fl)
        c.restore()
    }

    private fun buttonsDraw(c: Canvas, sc: Scene, w: Int, f: Frame) {
        val bs = sc.buttons
        bs.settle(f.time)
        bs.lay(w, f.dens, word, f.time)
        // settle and lay run even when the labels are hidden, so the button boxes stay current.
        val a = sc.labelAlpha(f.time)
        if (a < 0.003f) return
        val dens = f.dens
        val fm = word.fontMetrics
        word.style = Paint.Style.FILL; word.textAlign = Paint.Align.LEFT
        var lastEnd = -1f   // right end of the previous left-side label
        for (btn in bs.row) {
            val box = btn.box
            if (box.isEmpty) continue
            val y = box.centerY() - (fm.ascent + fm.descent) / 2
            val s = btn.text.uppercase()
            // The underline and the dot spacing use the measured width less one
            // letterSpacing·textSize.
            val tw = word.measureText(s) - word.letterSpacing * word.textSize
            // a dot between neighbouring labels
            if (lastEnd >= 0f && !btn.right) {
                word.color = col(CUR, a * 0.256f)
                word.textAlign = Paint.Align.CENTER
                c.drawText("\u00b7", (box.left + lastEnd) / 2, y, word)
                word.textAlign = Paint.Align.LEFT
            }
            // Only left-side labels move lastEnd, so the first left label and all right-side
            // labels get no dot. If the previous end is 200 and this label starts at 240, the dot
            // goes at 220.
            if (!btn.right) lastEnd = box.left + tw
            // Recenter dims to 0.55 while the buttons are busy.
            val busy = bs.busy && btn.id == "recenter"
            word.color = col(CUR, (if (busy) 0.55f else 1f) * (TEXT_A * a))
            c.drawText(s, box.left, y, word)
            val uy = y + 5f * dens
            plain().apply {
                color = col(CUR, (if (btn.pressed) 0.644f else 0.368f) * a); strokeWidth = dens
                // Unpressed underlines are dotted, 1 density unit on and 2 off; pressed ones are
                // solid and brighter.
                if (!btn.pressed) pathEffect = DashPathEffect(floatArrayOf(1f * dens, 2f * dens), 0f)
            }
            c.drawLine(box.left, uy, box.left + tw, uy, st)
        }
    }

    /**
     * Draws only when the scene has a lens and its alpha is at least 0.003. The dark base, camera
     * picture, sheen and vignette go into one offscreen layer with that alpha, so they fade
     * together. Both shaders are rebuilt only when the surface size changes.
     */
    private fun glassDraw(c: Canvas, w: Int, h: Int, sc: Scene, now: Long) {
        val g = sc.lens ?: return
        val a = g.glassA(now)
        if (a < 0.003f) return
        if (w != glassW || h != glassH) {
            glassW = w; glassH = h
            sheen.shader = RadialGradient(0f, 0f, 1f,
                intArrayOf(Color.argb(0x0D, 0xFF, 0xFA, 0xF0), Color.argb(0x00, 0xFF, 0xFA, 0xF0)),
                floatArrayOf(0.0f, 0.7f), Shader.TileMode.CLAMP)
            sheen.shader.setLocalMatrix(Matrix().apply { setScale(0.60f * w, 0.45f * h); postTranslate(0.30f * w, 0.22f * h) })
            vignette.shader = RadialGradient(0f, 0f, 1f,
                intArrayOf(Color.argb(0, 5, 5, 5), Color.argb(0, 5, 5, 5), Color.argb(0xBF, 5, 5, 5)),
                floatArrayOf(0.0f, 0.45f, 1.0f), Shader.TileMode.CLAMP)
            // an ellipse reaching the screen corners
            vignette.shader.setLocalMatrix(Matrix().apply {
                // The corner (w/2, h/2) from the centre becomes (1/√2, 1/√2) in gradient space,
                // radius 1. The vignette stays clear out to 0.45 of that radius.
                setScale(sqrt(2.0).toFloat() * (w / 2f), sqrt(2.0).toFloat() * (h / 2f)); postTranslate(w / 2f, h / 2f)
            })
        }
        val a255 = (a * 255).toInt()
        c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(), a255)
        c.drawColor(GLASS_BG)
        // The camera picture is painted only while the lens is on.
        if (g.on) sc.picture?.paint(c, w, h, !g.rear, Camera.PAINT)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), sheen)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), vignette)
        c.restore()
    }

    /**
     * Shows the lens message in serif italic, 26 density units tall on phones and 34 otherwise. It
     * is centred and wrapped to the width less 24-unit margins, and the layout is centred
     * vertically. extra pads each line to a pitch of 1.3 times the text size. Nothing is drawn
     * when the message alpha is below 0.003 or the wrap width is not positive.
     */
    private fun msgDraw(c: Canvas, sc: Scene, w: Int, h: Int, f: Frame) {
        val g = sc.lens ?: return
        val m = g.msg ?: return
        val a = g.msgA(f.time)
        if (a < 0.003f) return
        val dens = f.dens
        say.textSize = (if (phone(w, h, dens)) 26 else 34) * dens
        say.color = col(CUR, TEXT_A * a)
        val mw = (w - 2 * 24 * dens).toInt(); if (mw <= 0) return
        val fm = say.fontMetrics
        val extra = say.textSize * 1.3f - (fm.descent - fm.ascent)
        val lay = StaticLayout.Builder.obtain(m, 0, m.length, say, mw)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(extra, 1f).setIncludePad(false).build()
        c.save(); c.translate(24 * dens, (h - lay.height) / 2f); lay.draw(c); c.restore()
    }
}
