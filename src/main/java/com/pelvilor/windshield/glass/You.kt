package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** The rune yours to you. Two layers cross-fade when the rune changes; [since] drives the fade.
 *  Everything keys on passed-in now/seed. */
class You {
    class Layer(val l: List<List<DoubleArray>>, val w: Double, val t: Double, val ends: String) {
        var g: List<List<DoubleArray>>? = null
        var h = 1.0; var sw = 1.0; var near = listOf<FloatArray>(); var far = listOf<FloatArray>()
    }
    var code: String? = null; var n = 0; var you: Layer? = null; var old: Layer? = null; var since = 0L
    var r = 0.0; private var laidFor = ""
    private var up = doubleArrayOf(0.0, -1.0)
    private val st = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fl = Paint(Paint.ANTI_ALIAS_FLAG)
    var trace = -1.0
    var swell = 1.0
    var heavy = 1.0

    /** Apply the stored set. Returns true when the rune actually changes. `calm` true = the previous
     *  rune is dropped instead of cross-fading out. */
    fun set(get: (String) -> JSONObject?, seed: Long, now: Long, calm: Boolean): Boolean {
        val setStored = get("fc-runes-v1")?.optJSONObject("set")
        val entries = RuneSelf.gather(get)
        val total = entries.sumOf { it.w }
        val drawn = RuneSelf.self(entries, seed)
        val ends = setStored?.optString("ends", "") ?: ""
        val ends2 = if (ends == "angled" || ends == "square" || ends == "round") ends else "square"
        val weightNum = setStored?.opt("weight")?.let {
            when (it) { JSONObject.NULL -> 0.0; is Number -> it.toDouble(); is String -> it.trim().let { s -> if (s.isEmpty()) 0.0 else s.toDoubleOrNull() }; is Boolean -> if (it) 1.0 else 0.0; else -> null }
        }
        // Missing or non-finite weights fall back to 6, and others are clamped to 3..10. For
        // example, "12" gives 10, while null or a blank string reads as 0 and so gives 3.
        val weight = weightNum?.takeIf { it.isFinite() }?.let { kotlin.math.max(3.0, kotlin.math.min(10.0, it)) } ?: 6.0
        /** Grows with the total weight, saturating at [YOU_N]. */
        val ease = kotlin.math.min(1.0, ln(total + 1.0) / ln(YOU_N + 1.0))
        // The code joins the rune, its ends, the weight and the total. For example, "square" +
        // fn(6.0) + ":$total" gives "…square6:42", so a change to any of these counts as a new
        // rune.
        val next = RuneEngine.encode(drawn) + ends2 + fn(weight) + ":$total"
        // An unchanged code leaves the layers and fade timing as they are.
        if (next == code) return false
        val firstTime = you == null
        code = next; n = total
        // The outgoing rune is kept for the cross-fade only when one was already showing and calm
        // is false.
        old = if (!firstTime && !calm) you else null
        you = Layer(RuneSelf.lines(drawn), weight, ease, ends2)
        since = now
        // This forces the next lay call to scale the new layer.
        laidFor = ""
        return true
    }
    private fun fn(v: Double) = if (v == floor(v)) v.toLong().toString() else v.toString()

    /** 0→1 cross-fade from `old` to `you` over [YOU_FADE]; 1 once settled (no old). */
    fun mix(now: Long) = if (old == null) 1f else Picture.ease((now - since) / YOU_FADE.toDouble()).toFloat()
    /** true while the old rune is still fading out. */
    fun moving(now: Long) = old != null && now - since < YOU_FADE + 100
    /**
     * Clearing the key makes lay recompute r without the dropped layer.
     */
    fun settle(now: Long) { if (old != null && now - since >= YOU_FADE + 100) { old = null; laidFor = "" } }

    /** Scales both layers and sets the bounding radius [r]. Recomputes only when the inputs or the rune change. */
    fun lay(f: Double, fg: Double) {
        val key = "$f:$fg"
        if (key == laidFor) return
        laidFor = key
        fun scale(layer: Layer?): Double {
            if (layer == null) return 0.0
            val full = f * YOU_K
            // Size runs from f*YOU_K toward fg as t grows. For example, f=100, fg=200, t=0.5 gives
            // 75 + 125*0.5 = 137.5.
            val target = full + (fg - full) * layer.t
            var minX = 1e9; var maxX = -1e9; var minY = 1e9; var maxY = -1e9
            for (poly in layer.l) for (p in poly) { minX = min(minX, p[0]); minY = min(minY, p[1]); maxX = max(maxX, p[0]); maxY = max(maxY, p[1]) }
            // A span floor of 30 keeps tiny or empty runes from scaling up without bound.
            val factor = target / max(30.0, max(maxX - minX, maxY - minY))
            val cx = (minX + maxX) / 2; val cy = (minY + maxY) / 2
            /** Centred and scaled, with y flipped to screen direction. */
            layer.g = layer.l.map { poly -> poly.map { doubleArrayOf((it[0] - cx) * factor, (cy - it[1]) * factor) } }
            // For example, the default weight 6 gives f*(0.036+0.06) = f*0.096.
            layer.sw = f * (layer.w * 0.006 + 0.06)
            // The half-height stays at least 1 because draw divides by it.
            layer.h = max(1.0, (maxY - minY) * factor / 2); return layer.h
        }
        // For example, refH 40 with f*YOU_K 75 gives max(80,75)*0.95+2 = 78.
        val refH = maxOf(scale(you), scale(old)); r = max(refH * 2.0, f * YOU_K) * 0.95 + 2.0
    }

    /** Project the polys to screen once, each segment cut in four. `near` = facing the viewer;
     *  `far` = pieces tilted away past the -0.2 depth band, drawn dashed. */
    fun draw(tx: Double, ty: Double, upZSign: Double) {
        // Tilt is capped at 1 so the square root never goes negative.
        val tc = min(1.0, sqrt(tx * tx + ty * ty)); val cn = upZSign * sqrt(max(0.0, 1 - tc * tc))
        // Below 0.05 tilt the direction is too noisy, so the previous up is kept.
        if (tc > 0.05) up = doubleArrayOf(tx / tc, -ty / tc)
        // The 0.06 floor keeps the up axis from collapsing to zero length.
        val ex = -up[1]; val ey = up[0]; val d = max(0.06, tc)
        fun put(l: Layer?) {
            if (l == null) return
            val segs = l.g ?: return
            val near = ArrayList<FloatArray>(); val far = ArrayList<FloatArray>()
            for (poly in segs) {
                for (si in 1 until poly.size) for (k in 0 until 4) {
                    val dA = (k / 4.0); val dB = ((k + 1) / 4.0)
                    val au = poly[si - 1][0] + (poly[si][0] - poly[si - 1][0]) * dA; val av = poly[si - 1][1] + (poly[si][1] - poly[si - 1][1]) * dA
                    val bu = poly[si - 1][0] + (poly[si][0] - poly[si - 1][0]) * dB; val bv = poly[si - 1][1] + (poly[si][1] - poly[si - 1][1]) * dB
                    // This is the midpoint depth relative to the layer's half-height.
                    val ndzA = (av + bv) * cn / 2 / l.h
                    val seg = floatArrayOf((500 + au * ex + av * d * up[0]).toFloat(), (500 + au * ey + av * d * up[1]).toFloat(),
                        (500 + bu * ex + bv * d * up[0]).toFloat(), (500 + bu * ey + bv * d * up[1]).toFloat())
                    if (ndzA < -0.2) far.add(seg) else near.add(seg)
                }
            }
            l.near = near; l.far = far
        }
        put(you); put(old)
    }

    /** The ground glow + both layers (the old one cross-fading out). */
    fun paint(c: Canvas, now: Long) {
        if (you == null) return
        // RadialGradient needs a positive radius. The glow is solid for the inner half and fades
        // to clear at r.
        fl.shader = RadialGradient(500f, 500f, max(0.01, r).toFloat(), intArrayOf(Picture.col(Picture.GROUND, 0.82f), Picture.col(Picture.GROUND, 0.82f), Picture.col(Picture.GROUND, 0f)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(500f, 500f, r.toFloat(), fl); fl.shader = null
        val mix = mix(now)
        val scaled = swell != 1.0
        if (scaled) { c.save(); c.scale(swell.toFloat(), swell.toFloat(), 500f, 500f) }
        fun layer(l: Layer?, a: Float) {
            if (l == null || a < 0.003f) return
            st.strokeWidth = (l.sw * heavy).toFloat()
            st.strokeCap = when (l.ends) { "round" -> Paint.Cap.ROUND; "angled" -> Paint.Cap.BUTT; else -> Paint.Cap.SQUARE }
            st.strokeJoin = if (l.ends == "round") Paint.Join.ROUND else Paint.Join.MITER
            /** While tracing (trace >= 0) the full rune is dimmed and the traced part drawn over it. */
            val live = trace >= 0.0; val traceA = if (live) GHOST else 1f
            /** Near strokes: solid. */
            st.pathEffect = null; st.color = Picture.col(Picture.CUR, Picture.LINE_A * a * traceA); c.drawPath(path(l.near), st)
            if (live) { st.color = Picture.col(Picture.CUR, Picture.LINE_A * a); c.drawPath(path(l.near, trace), st) }
            /** Far strokes: dashed and fainter. */
            if (l.far.isNotEmpty()) {
                st.pathEffect = DashPathEffect(floatArrayOf(1.6f, 1.4f), 0f)
                st.color = Picture.col(Picture.CUR, Picture.LINE_A * 0.6f * a * traceA); c.drawPath(path(l.far), st)
                if (live) { st.color = Picture.col(Picture.CUR, Picture.LINE_A * 0.6f * a); c.drawPath(path(l.far, trace), st) }
                st.pathEffect = null
            }
        }
        // The old layer goes first so the incoming rune draws on top.
        layer(old, 1f - mix); layer(you, mix)
        if (scaled) c.restore()
    }
    private fun path(segs: List<FloatArray>, trace: Double = 1.0): Path {
        // Tracing shows a leading fraction, rounded up. For example, 10 segments at 0.25 draw 3.
        val n = if (trace >= 1.0) segs.size else minOf(segs.size, ceil(segs.size * trace).toInt())
        val p = Path()
        for (i in 0 until n) { val s = segs[i]; p.moveTo(s[0], s[1]); p.lineTo(s[2], s[3]) }
        return p
    }

    companion object {
        const val YOU_K = 0.75
        /** Cross-fade length in ms. */
        const val YOU_FADE = 2600L
        const val YOU_N = 150
        const val SEED = "fc-preflight-you-v1"
        const val GHOST = 0.5f
    }
}
