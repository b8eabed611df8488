package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log

import io.github.cosinekitty.astronomy.Aberration
import io.github.cosinekitty.astronomy.Body
import io.github.cosinekitty.astronomy.ConstellationInfo
import io.github.cosinekitty.astronomy.Spherical
import io.github.cosinekitty.astronomy.Time
import io.github.cosinekitty.astronomy.constellation
import io.github.cosinekitty.astronomy.eclipticGeoMoon
import io.github.cosinekitty.astronomy.equatorialToEcliptic
import io.github.cosinekitty.astronomy.geoVector
import io.github.cosinekitty.astronomy.rotationEctEqj
import io.github.cosinekitty.astronomy.sunPosition

import java.util.ArrayList

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/** Zodiac layer: hoop = ecliptic traced on the dome, flat = circular ring around the disc. */
class Zodiac {
    /** One zodiac label: k = sign index 0-11, 12 = Ophiuchus, negative = no glyph. */
    class Sign(@JvmField val i: Int, @JvmField val k: Int, @JvmField val name: String, @JvmField var x: Double,
               @JvmField var y: Double, @JvmField var base: Double, @JvmField var op: Float, @JvmField var far: Boolean)
    /** One house cusp line (x0,y0 → x1,y1) and its number at (x, y); low lines draw at Z_LOW. */
    class House(@JvmField val n: Int, @JvmField val x0: Double, @JvmField val y0: Double, @JvmField val x1: Double,
                @JvmField val y1: Double, @JvmField val solid: Boolean, @JvmField val low: Boolean,
                @JvmField var x: Double, @JvmField var y: Double, @JvmField var op: Float, @JvmField var far: Boolean)

    @JvmField var zod = false; @JvmField var mode = "trop"; @JvmField var wheel = "true"; @JvmField var hs = false
    @JvmField var sg = listOf<Seg>()
    private var key = ""; private var hoopStart: HoopAt? = null; private var hoopEnd: HoopAt? = null
    private var flatStart: FlatAt? = null; private var flatEnd: FlatAt? = null

    private var arc = arrayOf<Array<DoubleArray>>(); private var edge = arrayOf<DoubleArray>()
    private var tick = arrayOf<Array<DoubleArray>>(); private var mid = arrayOf<DoubleArray>()
    private var hk = arrayOf<Array<DoubleArray>>(); private var hm = arrayOf<DoubleArray>()
    @JvmField val signs = ArrayList<Sign>()
    @JvmField val houses = ArrayList<House>()
    /** Zodiac ribbon as screen polylines, one per half of the ecliptic. */
    @JvmField var hoopPts = listOf<List<DoubleArray>>(); @JvmField var hoopLow = 0
    @JvmField val ticks = ArrayList<DoubleArray>()   // x0, y0, x1, y1, low flag
    /** Glyph size, set on every layout. */
    @JvmField var f = 13.0
    /**
     * off and hoff are keyed by index (house j from 0), while hFade and kFade are keyed by the
     * house number n (from 1).
     */
    private val off = HashMap<Int, Boolean>()
    private val hoff = HashMap<Int, Boolean>()
    private val sFar = HashMap<Int, Boolean>(); private val hFar = HashMap<Int, Boolean>()
    private val sFade = HashMap<Int, Fade>(); private val hFade = HashMap<Int, Fade>()
    private val fFade = HashMap<Int, Fade>(); private val gFade = HashMap<Int, Fade>()
    private val tFade = HashMap<Int, Fade>(); private val zFade = HashMap<Int, Fade>()
    private val kFade = HashMap<Int, Fade>(); private val mFade = HashMap<Int, Fade>()
    // flat ring radius and the bodies' positions on it
    @JvmField var ringR = 0.0; @JvmField val ringAt = ArrayList<DoubleArray>()
    /** The zodiac goes on the dome when there is a location, unless the wheel is traditional
     *  outside constellation mode. */
    fun ztrue(hasLoc: Boolean) = (wheel != "trad" || mode == "con") && hasLoc
    /** Adopt settings; returns whether anything changed. */
    fun set(birth: Boolean, zodiac: String?, wh: String?, houses: String?): Boolean {
        // Unknown zodiac values fall back to tropical, any wheel but "trad" counts as true, and
        // houses are on only for "plac".
        val nm = zMode(zodiac); val nw = if (wh == "trad") "trad" else "true"; val nh = houses == "plac"
        // An unchanged call returns false and keeps every cache.
        if (birth == zod && nm == mode && nw == wheel && nh == hs) return false
        zod = birth; mode = nm; wheel = nw; hs = nh; reset(); return true
    }
    /** Drop cached segments and samples so the next update rebuilds them. */
    fun reset() { sg = emptyList(); key = ""; hoopStart = null; hoopEnd = null; flatStart = null; flatEnd = null; zFade.clear(); kFade.clear(); tFade.clear(); mFade.clear() }

    class HoopAt(@JvmField val t: Long, @JvmField val arc: Array<Array<DoubleArray>>, @JvmField val edge: Array<DoubleArray>,
        @JvmField val tick: Array<Array<DoubleArray>>, @JvmField val mid: Array<DoubleArray>,
        @JvmField val hk: Array<Array<DoubleArray>>, @JvmField val hm: Array<DoubleArray>)
    /** Dome samples at time t: the two halves of the ecliptic, sign edges, ticks and mid points
     *  and, with hsOn, Placidus cusp ticks and house mid points. */
    private fun hoopAt(t: Long, lat: Double, lon: Double, hsOn: Boolean): HoopAt {
        val asc = Houses.ascendant(t, lat, lon)
        // Each half has 37 points 5° apart (36 × 5 = 180), so the last point of one half meets the
        // first point of the other and the ribbon closes. Point 18 is the middle of a half, at asc
        // + 90 or asc + 270.
        val arc = Array(2) { i -> Array(37) { j -> hoopPoint(t, lat, lon, asc + i * 180 + j * 5, 0.0) } }
        val edge = Array(sg.size) { hoopPoint(t, lat, lon, sg[it].from, 0.0) }
        val tick = Array(sg.size) { arrayOf(hoopPoint(t, lat, lon, sg[it].from, -1.6), hoopPoint(t, lat, lon, sg[it].from, 1.6)) }
        val mid = Array(sg.size) { hoopPoint(t, lat, lon, sg[it].from + sg[it].w / 2, 0.0) }
        val cu = if (hsOn) Houses.placidus(t, lat, lon) else null
        val hk = cu?.let { c -> Array(12) { k -> arrayOf(hoopPoint(t, lat, lon, c[k], -3.2), hoopPoint(t, lat, lon, c[k], 3.2)) } } ?: emptyArray()
        // The span to the next cusp goes through Glass.wrap, so cusp 12 pairs with cusp 1.
        val hm = cu?.let { Array(12) { k -> hoopPoint(t, lat, lon, it[k] + Glass.wrap(it[(k + 1) % 12] - it[k]) / 2, 0.0) } } ?: emptyArray()
        return HoopAt(t, arc, edge, tick, mid, hk, hm)
    }
    /** Sky vector of an ecliptic point (longitude deg, latitude ext) at time t and place lat/lon. */
    private fun hoopPoint(t: Long, lat: Double, lon: Double, deg: Double, ext: Double): DoubleArray {
        val ec = Houses.eclHor(deg, ext, t, lat, lon)
        return Sky.skyVec(ec[0], ec[1])
    }

    class FlatAt(@JvmField val t: Long, @JvmField val asc: Double, @JvmField val lon: DoubleArray, @JvmField val hc: DoubleArray?)
    private fun flatAt(t: Long, lat: Double?, lon: Double?, hsOn: Boolean): FlatAt {
        // without a location the ring turns against the first segment instead of the ascendant
        val asc = if (lat != null && lon != null) Houses.ascendant(t, lat, lon) else sg[0].from
        val pl = DoubleArray(Sky.PL.size) { lonOf(Sky.PL[it].first, t) }
        val hc = if (hsOn && lat != null && lon != null) Houses.placidus(t, lat, lon) else null
        return FlatAt(t, asc, pl, hc)
    }

    /** Update the zodiac for time ms; returns whether it should be drawn. */
    fun at(ms: Long, lat: Double?, lon: Double?): Boolean {
        // Both flags are cleared first, so an early return or a caught exception leaves nothing
        // drawn.
        hoop = false; flat = false; if (!zod) return false
        val hasLoc = lat != null && lon != null
        try {
            val zt = ztrue(hasLoc)
            // Time is not in the key, so segments stay as built until settings, place or reset()
            // change them.
            val k = "$mode:$wheel:$hs:$lat:$lon"
            if (k != key || sg.isEmpty()) {
                key = k; sg = zSegs(ms, mode); hoopStart = null; hoopEnd = null; flatStart = null; flatEnd = null
                // houses only where Placidus resolves for this place
                hsOk = hs && lat != null && lon != null && Houses.placidus(ms, lat, lon) != null
                off.clear(); hoff.clear(); sFar.clear(); hFar.clear(); sFade.clear(); hFade.clear(); fFade.clear(); gFade.clear()
            }
            // two samples a minute apart are blended; the later one is reused while within five minutes
            if (zt) {   // true zodiac drawn on the dome
                var a = hoopStart; var b = hoopEnd
                if (a != null && b != null) {
                    // Past the end sample, the old end becomes the new start if it is under five
                    // minutes old; otherwise both samples are taken again from ms. Example:
                    // samples at 0 and 60 000, ms = 90 000: the start is the 60 000 sample, the
                    // end is sampled at 150 000, and k = 30 000 / 90 000 ≈ 0.33. Going back in
                    // time never resamples; k clamps to 0 and the start sample shows.
                    if (ms > b.t) { a = if (ms - b.t < 300_000) b else hoopAt(ms, lat!!, lon!!, hsOk); b = hoopAt(max(ms, a.t) + 60_000, lat!!, lon!!, hsOk) }
                } else { a = hoopAt(ms, lat!!, lon!!, hsOk); b = hoopAt(ms + 60_000, lat, lon, hsOk) }
                hoopStart = a; hoopEnd = b
                // The blend fraction is clamped to 0..1, and a zero span is treated as 1 ms.
                // Example: a.t = 0, b.t = 60 000, ms = 15 000 gives k = 0.25.
                val k = max(0.0, min(1.0, (ms - a.t) / (b.t - a.t).let { if (it == 0L) 1L else it }.toDouble()))
                arc = Array(2) { i -> Array(a.arc[i].size) { j -> lerpAt(k, a.arc[i][j], b.arc[i][j]) } }
                edge = Array(a.edge.size) { lerpAt(k, a.edge[it], b.edge[it]) }
                tick = Array(a.tick.size) { arrayOf(lerpAt(k, a.tick[it][0], b.tick[it][0]), lerpAt(k, a.tick[it][1], b.tick[it][1])) }
                mid = Array(a.mid.size) { lerpAt(k, a.mid[it], b.mid[it]) }
                // house samples may differ in count between the two samples; extras keep the first
                hk = Array(a.hk.size) { i -> if (i < b.hk.size) arrayOf(lerpAt(k, a.hk[i][0], b.hk[i][0]), lerpAt(k, a.hk[i][1], b.hk[i][1])) else a.hk[i] }
                hm = Array(a.hm.size) { i -> if (i < b.hm.size) lerpAt(k, a.hm[i], b.hm[i]) else a.hm[i] }
                hoop = true
            } else {   // flat circular zodiac ring
                var a = flatStart; var b = flatEnd
                if (a != null && b != null) {
                    if (ms > b.t) { a = if (ms - b.t < 300_000) b else flatAt(ms, lat, lon, hsOk); b = flatAt(max(ms, a.t) + 60_000, lat, lon, hsOk) }
                } else { a = flatAt(ms, lat, lon, hsOk); b = flatAt(ms + 60_000, lat, lon, hsOk) }
                flatStart = a; flatEnd = b
                flatK = max(0.0, min(1.0, (ms - a.t) / (b.t - a.t).let { if (it == 0L) 1L else it }.toDouble()))
                flat = true
            }
            return true
        } catch (e: Exception) { Log.w("Windshield", "native glass: no zodiac", e); reset(); return false }
    }

    private fun lerpAt(k: Double, a: DoubleArray, b: DoubleArray): DoubleArray = Sky.lerpV(a, b, k)

    @JvmField var flat = false; private var flatK = 0.0
    @JvmField var hoop = false
    private var hsOk = false   // Placidus resolvable for the current key
    /** Depth test with hysteresis: a label turns far below -0.03 and stays far until 0.03. */
    private fun far(map: HashMap<Int, Boolean>, i: Int, u: Double): Boolean {
        // A label is near while u ≥ -0.03, turns far below that, and turns near again only at u ≥
        // 0.03. This keeps a label at the horizon from flickering.
        val f = map[i] == true; val r = if (f) u < 0.03 else u < -0.03; map[i] = r; return r
    }

    private var lastT = 0L
    /** Lay out signs, ticks and houses on screen. letters, box and bods are areas the labels avoid. */
    fun lay(proj: Proj, d: Double, fz: Double, lf: Double, letters: List<DoubleArray>, box: List<DoubleArray>,
            bods: List<DoubleArray>, now: Long, still: Boolean, hold: Boolean = false) {
        signs.clear(); houses.clear(); ticks.clear()
        f = fz
        if (hoop) layHoop(proj, d, lf, letters, box, bods, now, still, hold)
        else if (flat) layFlat(d, lf, letters, bods, now)
        lastT = now
    }

    private fun layHoop(proj: Proj, d: Double, lf: Double, letters: List<DoubleArray>, box: List<DoubleArray>,
                        bods: List<DoubleArray>, now: Long, still: Boolean, hold: Boolean) {
        class Cand(val i: Int, val x: Double, val y: Double, val room: Double)

        val fz = f
        val gh = fz * 1.6
        hoopPts = arc.map { face -> face.map { proj.at(it, d) } }
        // the face whose middle point has negative depth draws at Z_LOW
        hoopLow = if (arc.isNotEmpty() && arc[0].size > 18 && arc[0][18][2] < 0) 0 else 1
        val sp = edge.map { proj.at(it, d) }; val zc = ArrayList<Cand>()
        val nE = edge.size
        for (i in 0 until nE) {
            val t0 = proj.at(tick[i][0], d); val t1 = proj.at(tick[i][1], d)
            ticks += doubleArrayOf(t0[0], t0[1], t1[0], t1[1], if (edge[i][2] < 0) 1.0 else 0.0)
            // 500 is the centre of the 1000-unit drawing square, as in pt(). The !(mn > 0) test
            // also catches NaN.
            val m = proj.at(mid[i], d); var vx = m[0] - 500; var vy = m[1] - 500; var mn = sqrt(vx * vx + vy * vy); if (!(mn > 0)) mn = 1.0; vx /= mn; vy /= mn
            // the glyph sits on the ray from the centre through the sign's middle, off to the side zSide picks
            val side = zSide(mn, d, gh, fz); val u = fz * side * (1.5 - 0.5 * side * side)
            val gx = m[0] + vx * u; val gy = m[1] + vy * u
            // room = distance from the middle to both of the sign's edges
            val nxp = (i + 1) % nE
            val rp = sp[nxp]
            val sc = hypot(sp[i][0] - m[0], sp[i][1] - m[1]) +
                     hypot(rp[0] - m[0], rp[1] - m[1])
            zc += Cand(i, gx, gy, sc)
            signs += Sign(i, sg[i].k, sg[i].name, gx, gy, fz * 0.35, 1.0f, false)
        }
        // House numbers sit rr × len = fz × 0.975 from their middle point.
        val len = 1.25
        val done = ArrayList<Cand>()
        // roomiest signs claim their place first; a hidden label needs 25% more space to come back
        for (c in zc.sortedByDescending { it.room }) {
            var drop = off[c.i] == true
            val bump = if (drop) 0.25 else 0.0
            // With hold, a sign that already has a decision keeps it and skips every test. A held
            // visible sign still joins done.
            val held = hold && c.i in off
            drop = if (held) drop else
                c.room < fz * 1.2 * (1 + bump)
            val r = fz * 0.6 * (1 + bump)
            if (!held && !drop)
                drop = box.any { c.x > it[0] - r && c.x < it[2] + r && c.y > it[1] - r && c.y < it[3] + r }
            if (!held && !drop)
                drop = letters.any { o -> abs(o[0] - c.x) < (fz * 0.55 + lf * 0.6) * (1 + bump) && abs(o[1] - c.y) < (fz * 0.55 + lf * 0.6) * (1 + bump) }
            if (!held && !drop)
                drop = done.any { abs(it.x - c.x) < fz * 1.15 * (1 + bump) && abs(it.y - c.y) < fz * 1.15 * (1 + bump) }
            if (!drop) done += c
            off[c.i] = drop
            signs[c.i].op = if (drop) 0f else if (mid[c.i][2] < 0) Z_LOW else 1f
            signs[c.i].far = far(sFar, c.i, proj.at(mid[c.i], d)[2])
        }
        // house numbers avoid boxes, letters, placed signs, placed numbers and bodies
        if (hk.isNotEmpty()) {
            val rr = fz * 0.78
            val doneMarks = ArrayList<DoubleArray>()
            for (j in hk.indices) {
                val ax = proj.at(hk[j][0], d); val bx = proj.at(hk[j][1], d)
                val u = (hk[j][0][2] + hk[j][1][2]) / 2
                val mk = proj.at(hm[j], d); var vx = mk[0] - 500; var vy = mk[1] - 500; var mn = sqrt(vx * vx + vy * vy); if (!(mn > 0)) mn = 1.0; vx /= mn; vy /= mn
                val side = -zSide(mn, d, gh, fz)   // numbers take the side opposite the signs
                val mx = mk[0] + vx * rr * len * side
                val my = mk[1] + vy * rr * len * side
                var drop = hoff[j] == true
                // A hidden house number needs 25% more clearance on every test before it returns,
                // the same hysteresis the signs use.
                val e = if (drop) 1.25 else 1.0
                val held = hold && hoff.containsKey(j)
                if (!held) drop = box.any { mx > it[0] - rr * e && mx < it[2] + rr * e && my > it[1] - rr * e && my < it[3] + rr * e }
                if (!held && !drop) drop = letters.any { o -> abs(o[0] - mx) < (rr * 0.5 + lf * 0.6) * e && abs(o[1] - my) < (rr * 0.5 + lf * 0.6) * e }
                // done holds only placed signs; placed numbers are checked against doneMarks next.
                if (!held && !drop) drop = done.any { abs(it.x - mx) < (fz * 0.6 + rr * 0.5) * e && abs(it.y - my) < (fz * 0.6 + rr * 0.5) * e }
                if (!held && !drop) drop = doneMarks.any { abs(it[0] - mx) < 1.1 * rr * e && abs(it[1] - my) < 1.1 * rr * e }
                if (!held && !drop) drop = bods.any { hypot(it[0] - mx, it[1] - my) < it[2] * e }
                if (!drop) doneMarks += doubleArrayOf(mx, my)
                hoff[j] = drop
                // Houses 1, 4, 7 and 10 are the angular ones and draw solid.
                houses += House(j + 1, ax[0], ax[1], bx[0], bx[1], j % 3 == 0, u < 0, mx, my, if (drop) 0f else if (hm[j][2] < 0) Z_LOW else 1f, far(hFar, j, mk[2]))
            }
        }
    }

    private fun layFlat(d: Double, lf: Double, letters: List<DoubleArray>, bods: List<DoubleArray>, now: Long) {
        fun mix(k: Double, a: Double, b: Double) = a + Glass.diff(b, a) * k
        // ecliptic longitude to screen angle, ascendant at 270°
        fun ang(asc: Double, lon: Double) = Glass.wrap(270 - (lon - asc))
        fun pt(deg: Double, r: Double): DoubleArray {
            val a = deg * RAD   // degrees to radians
            return doubleArrayOf(sin(a) * r + 500, 500 - r * cos(a))
        }
        // Without both samples, nothing is laid out; lay() has already cleared signs, houses and
        // ticks.
        val t = flatStart ?: return; val nt = flatEnd ?: return; val k = flatK
        val A = mix(k, t.asc, nt.asc)
        // Clearing hoopPts keeps a stale ribbon out of anything that reads it in flat mode.
        ringR = d + 44; val rr = ringR; hoopPts = emptyList()
        for (i in sg.indices) {
            // The width is negated because the screen angle decreases as longitude grows.
            val a = ang(A, sg[i].from); val w = -sg[i].w
            val p1 = pt(a, d + 38); val p2 = pt(a, d + 50); val m = pt(a + w / 2, d + 62)
            ticks += doubleArrayOf(p1[0], p1[1], p2[0], p2[1], 0.0)
            signs += Sign(i, sg[i].k, sg[i].name, m[0], m[1], 5.0, 1.0f, false)
        }
        val shc = t.hc; val nhc = nt.hc
        if (shc != null && nhc != null) {
            val hr = f * 0.78
            val c = DoubleArray(12) { mix(k, shc[it], nhc[it]) }
            for (i in 0 until 12) {
                val a = ang(A, c[i]); val p1 = pt(a, d + 27)
                val p2 = pt(a, if (i % 3 == 0) rr else d + 37)   // angular cusps reach the ring
                val wd = Glass.wrap(c[(i + 1) % 12] - c[i])
                val m = pt(ang(A, c[i] + wd / 2), d + 31)
                val drop = letters.any { abs(it[0] - m[0]) < 0.5 * hr + 0.7 * lf && abs(it[1] - m[1]) < 0.5 * hr + 0.7 * lf } ||
                    bods.any { hypot(it[0] - m[0], it[1] - m[1]) < it[2] }
                houses += House(i + 1, p1[0], p1[1], p2[0], p2[1], i % 3 == 0, false, m[0], m[1], if (drop) 0f else 1f, false)
            }
        }
        // There is one ring position per Sky.PL body, in the same order.
        ringAt.clear(); for (i in t.lon.indices) ringAt += pt(ang(A, mix(k, t.lon[i], nt.lon[i])), rr)
    }

    private fun fade(map: HashMap<Int, Fade>, i: Int, v: Float, ms: Long, now: Long, still: Boolean): Float {
        var fd = map[i]
        // A fade animates only when it already exists and not still; a first appearance or a still
        // frame jumps straight to v.
        if (fd != null && !still) { fd.set(v, ms, now); return fd.value(now) }
        if (fd == null) { fd = Fade(); map[i] = fd }
        fd.jump(v); return v
    }
    fun signAlpha(s: Sign, now: Long, still: Boolean) = fade(sFade, s.i, s.op, ZO_MS, now, still)
    fun signFar(s: Sign, now: Long, still: Boolean) = fade(fFade, s.i, if (s.far) 1f else 0f, FAR_MS, now, still)
    fun houseAlpha(h: House, now: Long, still: Boolean) = fade(hFade, h.n, h.op, ZO_MS, now, still)
    fun houseFar(h: House, now: Long, still: Boolean) = fade(gFade, h.n, if (h.far) 1f else 0f, FAR_MS, now, still)
    /** Whether any label fade is still running. */
    fun moving(now: Long): Boolean =
        sFade.values.any { it.moving(now) } || hFade.values.any { it.moving(now) } ||
            fFade.values.any { it.moving(now) } || gFade.values.any { it.moving(now) }
    /** Whether any line fade (ticks, ribbon, house lines, marks) is still running. */
    fun fading(now: Long): Boolean =
        listOf(tFade, zFade, kFade, mFade).any { m -> m.values.any { it.moving(now) } }
    /** Ends every line fade. */
    fun settle() { for (m in listOf(tFade, zFade, kFade, mFade)) for (f in m.values) f.end() }
    /** Alpha of mark k: fades in over MARK_MS on first use, or appears at once when still. */
    fun markAlpha(k: Int, now: Long, still: Boolean): Float {
        // A new mark fades in over MARK_MS unless still, when it is fully visible at once.
        val f = mFade[k] ?: Fade().also { if (still) it.jump(1f) else it.set(1f, MARK_MS, now); mFade[k] = it }
        return f.value(now)
    }
    /** Nearest visible sign label within reach of (x, y), as index to distance; null when labels are off. */
    fun signAt(x: Double, y: Double, reach: Double, lab: Boolean): Pair<Int, Double>? {
        if (!lab) return null; var best = -1; var bd = Double.MAX_VALUE
        // Hidden and glyphless signs are skipped, while Ophiuchus (k = 12) can still be picked.
        for (s in signs) { if (s.op == 0f || s.k < 0) continue
            val d = hypot(x - s.x, y - s.y); if (d < f * 0.5 + reach && d < bd) { best = s.i; bd = d } }
        return if (best >= 0) best to bd else null
    }

    private val st = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private fun pen(a: Float, w: Float, dash: FloatArray?, cap: Boolean): Paint {
        st.reset(); st.isAntiAlias = true; st.style = Paint.Style.STROKE
        // Zodiac lines are always drawn at 46% of the requested alpha.
        st.color = Picture.col(Picture.CUR, a * Picture.LINE_A); st.strokeWidth = w
        if (cap) st.strokeCap = Paint.Cap.ROUND
        // Every call returns the same Paint st, reset each time, so a pen must be used before the
        // next pen() call.
        if (dash != null) st.pathEffect = DashPathEffect(dash, 0f); return st
    }
    private val gl = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private fun poly(pts: List<DoubleArray>): Path {
        val p = Path()
        for ((i, q) in pts.withIndex()) { if (i == 0) p.moveTo(q[0].toFloat(), q[1].toFloat()) else p.lineTo(q[0].toFloat(), q[1].toFloat()) }
        return p
    }
    /** Zodiac lines: ribbon or ring, sign ticks and house lines. */
    fun drawLines(c: Canvas, now: Long, still: Boolean) {
        if (!hoop && !flat) return
        if (hoop) for ((j, q) in hoopPts.withIndex())
            // A 1-on, 6-off dash with round caps draws the ribbon as dots.
            c.drawPath(poly(q), pen(fade(zFade, j, if (j == hoopLow) Z_LOW else 1f, ZO_MS, now, still), 1.2f, floatArrayOf(1f, 6f), true))
        else
            c.drawCircle(500f, 500f, ringR.toFloat(), pen(1f, 1.2f, floatArrayOf(1f, 6f), true))
        for ((j, t) in ticks.withIndex()) {
            val p = if (hoop) pen(fade(tFade, j, if (t[4] > 0) Z_LOW else 1f, ZO_MS, now, still), 1.0f, null, true)
                    else pen(1f, 1.2f, floatArrayOf(1f, 6f), true)
            c.drawLine(t[0].toFloat(), t[1].toFloat(), t[2].toFloat(), t[3].toFloat(), p)
        }
        for (h in houses) {   // angular cusps solid, the rest dotted
            // Flat-mode house lines skip the fade and are always full strength.
            val kk = if (hoop) fade(kFade, h.n, if (h.low) Z_LOW else 1f, ZO_MS, now, still) else 1f
            c.drawLine(h.x0.toFloat(), h.y0.toFloat(), h.x1.toFloat(), h.y1.toFloat(), if (h.solid) pen(kk, 1.5f, null, true) else pen(kk, 1.0f, floatArrayOf(0.5f, 3f), true))
        }
    }

    /** Zodiac text: sign glyphs (or the named sign's name) and house numbers. Each draws filled
     *  while near and stroked as it turns far. */
    fun drawLabels(c: Canvas, lab: Float, phone: Boolean, now: Long, still: Boolean, named: Int, word: Paint) {
        if (!hoop && !flat) return
        for (s in signs) {
            val al = signAlpha(s, now, still); val fr = signFar(s, now, still)
            val A = lab * al
            if (A < 0.003f) continue
            if (s.i == named) { nameDraw(c, s, A, fr, phone, word); continue }
            if (s.k == OPH) {
                // Ophiuchus has no font glyph: stroke its path, dashed when far
                c.save(); c.translate(s.x.toFloat(), s.y.toFloat())
                val sc = (f / 17).toFloat()
                c.scale(sc, sc)
                st.reset(); st.isAntiAlias = true; st.style = Paint.Style.STROKE
                st.strokeWidth = 1.3f; st.strokeCap = Paint.Cap.ROUND; st.strokeJoin = Paint.Join.ROUND
                // Ophiuchus is stroked at 60% alpha when near and at full alpha when far, and
                // dashed past halfway to far.
                st.color = Picture.col(Picture.CUR, Picture.TEXT_A * A * (0.4f * fr + 0.6f)); if (fr > 0.5f) st.pathEffect = DashPathEffect(floatArrayOf(1.3f, 1.9f), 0f)
                c.drawPath(OPH_D, st); c.restore()
            } else if (s.k >= 0) {
                val g = glyph(s.k)
                val bx = s.x; val by = s.y + s.base
                gl.textSize = f.toFloat()
                // The filled glyph fades out and the stroked one fades in as fr goes from 0 to 1.
                val hole = (1 - fr) * 0.6f * Picture.TEXT_A * A; if (hole > 0.002f) { gl.style = Paint.Style.FILL; gl.color = Picture.col(Picture.CUR, hole); c.drawText(g, bx.toFloat(), by.toFloat(), gl) }
                val ink = fr * Picture.TEXT_A * A; if (ink > 0.002f) { gl.style = Paint.Style.STROKE; gl.strokeWidth = if (phone) 1.1f else 0.7f; gl.color = Picture.col(Picture.CUR, ink); c.drawText(g, bx.toFloat(), by.toFloat(), gl) }
                gl.style = Paint.Style.FILL
            }
        }
        val rr = f * 0.78
        for (h in houses) {
            val base = houseAlpha(h, now, still) * lab
            if (base < 0.003f) continue
            val fr = houseFar(h, now, still)
            word.textSize = if (phone) 15f else 10f
            word.letterSpacing = 0.04f
            word.textAlign = Paint.Align.CENTER
            val by = h.y + rr * 0.35
            val hole = (1 - fr) * 0.7f * Picture.TEXT_A * base; if (hole > 0.002f) { word.style = Paint.Style.FILL; word.color = Picture.col(Picture.CUR, hole); c.drawText(h.n.toString(), h.x.toFloat(), by.toFloat(), word) }
            val ink = fr * Picture.TEXT_A * base; if (ink > 0.002f) { word.style = Paint.Style.STROKE; word.strokeWidth = 0.6f; word.color = Picture.col(Picture.CUR, ink); c.drawText(h.n.toString(), h.x.toFloat(), by.toFloat(), word) }
            // word is shared with the caller, so style and alignment are put back.
            word.style = Paint.Style.FILL; word.textAlign = Paint.Align.LEFT
        }
    }

    /** The sign's name in capitals, centred on its label spot. */
    private fun nameDraw(c: Canvas, s: Sign, a: Float, kf: Float, phone: Boolean, word: Paint) {
        word.textSize = if (phone) 21f else 11.0f
        word.letterSpacing = if (phone) 0.06f else 0.12f
        word.textAlign = Paint.Align.CENTER
        val fm = word.fontMetrics
        // Centres the text vertically on s.y using the font's ascent and descent.
        val ny = (s.y - (fm.ascent + fm.descent) / 2).toFloat()
        val up = s.name.uppercase()
        // Shifts the text left by half of one letter spacing, which is in ems. Example: phone,
        // 0.06 × 21 / 2 = 0.63 px.
        val hole = (1 - kf) * Picture.TEXT_A * a; if (hole > 0.002f) { word.style = Paint.Style.FILL; word.color = Picture.col(Picture.CUR, hole); c.drawText(up, s.x.toFloat() - word.letterSpacing * word.textSize / 2, ny, word) }
        val ink = kf * Picture.TEXT_A * a; if (ink > 0.002f) { word.style = Paint.Style.STROKE; word.strokeWidth = if (phone) 1.1f else 0.7f; word.color = Picture.col(Picture.CUR, ink); c.drawText(up, s.x.toFloat() - word.letterSpacing * word.textSize / 2, ny, word) }
        word.style = Paint.Style.FILL; word.textAlign = Paint.Align.LEFT
    }

    /** Screen boxes of the visible sign glyphs and house numbers. */
    fun boxes(out: MutableList<DoubleArray>, phone: Boolean) {
        if (!hoop && !flat) return
        gl.textSize = f.toFloat()
        val fm = gl.fontMetrics
        for (s in signs) {
            if (s.op == 0f) continue
            // Ophiuchus and glyphless labels add no box.
            if (s.k == OPH || s.k < 0) continue
            val w = gl.measureText(glyph(s.k)) / 2
            val ty = s.y + s.base
            out += doubleArrayOf(s.x - w, fm.top + ty, s.x + w, ty + fm.bottom)
        }
        val rr = f * 0.78
        // Text size and spacing match the house numbers in drawLabels.
        val np = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Picture.mono }
        np.textSize = if (phone) 15f else 10f; np.letterSpacing = 0.04f
        val nfm = np.fontMetrics
        for (h in houses) {
            if (h.op == 0f) continue
            val w = np.measureText(h.n.toString()) / 2
            val ty = h.y + rr * 0.35   // same baseline as drawLabels
            out += doubleArrayOf(h.x - w, nfm.top + ty, h.x + w, ty + nfm.bottom)
        }
    }

    companion object {
        const val FAR_MS = 2500L     // far/near fades
        const val MARK_MS = 4000L    // mark fade-in
        const val OPH = 12
        const val ZO_MS = 1800L      // zodiac label and line fades
        const val Z_LOW = 0.42f      // alpha of low lines and labels
        @JvmField val SIGNS = arrayOf("Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces")
        // IAU abbreviations of the zodiac constellations, index = sign
        private val CON = arrayOf("Ari", "Tau", "Gem", "Cnc", "Leo", "Vir", "Lib", "Sco", "Sgr", "Cap", "Aqr", "Psc")
        // segment lists per mode and ~30-day bucket
        private val ZC = HashMap<String, List<Seg>>()

        /** Ophiuchus glyph path, drawn scaled by f / 17. */
        @JvmField val OPH_D = Path().apply {
            moveTo(-4.2f, -6.6f); lineTo(-4.2f, 1.4f)
            arcTo(RectF(-4.2f, -2.8f, 4.2f, 5.6f), 180f, -180f, false)
            lineTo(4.2f, -6.6f)
            moveTo(-7.4f, -0.6f); rCubicTo(2.2f, -2.6f, 4.4f, -2.6f, 7.4f, 0f)
            rCubicTo(3.0f, 2.6f, 5.2f, 2.6f, 7.4f, 0f)
        }

        /** Side factor for a label at radius r: 1 up to d - lim - f, easing to -1 over the next 2f. */
        fun zSide(r: Double, d: Double, lim: Double, f: Double): Double {
            // This is a smoothstep stretched to run from 1 to -1, i.e. 1 - 2t²(3 - 2t). Example: d
            // = 400, lim = 20.8, f = 13 gives 1 up to r = 366.2, 0 at r = 379.2, and -1 from r =
            // 392.2 on.
            val t = max(0.0, min(1.0, (r - (d - lim - f)) / (f * 2)))
            val u = 2 * t
            return 1 - t * u * (3 - u)
        }

        fun zMode(s: String?): String = when (s) {
            "sid" -> "sid"
            "con" -> "con"
            else -> "trop"
        }

        private fun time(ms: Long): Time = Time.fromMillisecondsSince1970(ms)

        /** Constellation at ecliptic longitude d. */
        fun eclCon(d: Double, ms: Long): ConstellationInfo {
            val time = time(ms)
            // The point has ecliptic latitude 0 at longitude d. It is turned from the ecliptic of
            // date into J2000 equatorial coordinates, which is the frame constellation() takes.
            val equatorial = rotationEctEqj(time).rotate(Spherical(0.0, d, 1.0).toVector(time)).toEquatorial()
            return constellation(equatorial.ra, equatorial.dec)
        }

        fun bodyCon(b: Body, ms: Long): ConstellationInfo {
            val equatorial = geoVector(b, time(ms), Aberration.Corrected).toEquatorial()
            return constellation(equatorial.ra, equatorial.dec)
        }

        /**
         * indexOf gives -1 for a constellation outside CON and not Ophiuchus, and Sign treats a
         * negative k as having no glyph.
         */
        private fun conK(c: ConstellationInfo): Int = if (c.symbol == "Oph") OPH else CON.indexOf(c.symbol)

        /** Zodiac segments for the mode: equal tropical or sidereal signs, or constellation spans. */
        @JvmStatic
        fun zSegs(ms: Long, mode: String): List<Seg> {
            // Segments are cached per mode and per bucket of 2.6E9 ms (about 30.1 days), so the
            // sidereal shift and constellation spans are reused within a bucket. The key joins
            // mode and bucket number, e.g. "sid" and 10 give "sid10".
            val ck = mode + round(ms / 2.6E9).toLong()
            synchronized(ZC) { ZC[ck] }?.let { return it }
            val out = ArrayList<Seg>()
            var shift = 0.0
            if (mode == "con") {
                // walk the ecliptic in half-degree steps, bisecting each constellation change
                var sym = eclCon(0.0, ms).symbol
                var lon = 0.5
                // The loop runs up to lon = 360, which tests 0° again, so a change between the
                // last step and the start is still found.
                while (lon < 360.01) {
                    val info = eclCon(lon % 360, ms)
                    if (info.symbol != sym) {
                        var lo = lon - 0.5; var hi = lon
                        // Twelve halvings of the 0.5° step place each boundary to within 0.5 /
                        // 4096 ≈ 0.00012°. hi is always the first point inside the new
                        // constellation.
                        repeat(12) { val m = (lo + hi) / 2; if (eclCon(m % 360, ms).symbol == sym) lo = m else hi = m }
                        out += Seg(conK(info), info.name, hi % 360)
                        sym = info.symbol
                    }
                    lon += 0.5
                }
                // rotate so the list starts at Aries
                var n = 0
                // n caps the rotations at out.size. When no Aries span exists, the list comes back
                // to its first order and the loop ends.
                while (n < out.size && out[0].k != 0) { out += out.removeAt(0); n++ }
            } else {
                if (mode == "sid") shift = ayan(ms)
                for (i in 0 until 12) out += Seg(i, SIGNS[i], (i * 30 + shift) % 360)
            }
            // The last segment's width runs to the first segment's start.
            for ((i, seg) in out.withIndex()) seg.w = Glass.wrap(out[(i + 1) % out.size].from - seg.from)
            synchronized(ZC) { ZC[ck] = out }
            return out
        }

        /** Geocentric ecliptic longitude of the named body. */
        fun lonOf(name: String, ms: Long): Double {
            val time = time(ms)
            return when (name) {
                "Sun" -> sunPosition(time).elon
                "Moon" -> eclipticGeoMoon(time).lon
                else -> equatorialToEcliptic(geoVector(Sky.body(name), time, Aberration.Corrected)).elon
            }
        }

        /** Zodiac sign symbol for k in 0-11 in text presentation, else empty. */
        fun glyph(k: Int): String =
            if (k >= 0 && k < 12) String(Character.toChars(k + 9800)) + "\ufe0e" else ""

        /** Sidereal offset (ayanamsa) in degrees at time ms. */
        fun ayan(ms: Long): Double {
            // The chain of steps is: ms to days since 1970, then Julian date, then days from
            // J2000, then Julian centuries. At t = 0 the offset is 23.85306°.
            val t = (ms / 8.64E7 + 2440587.5 - 2451545) / 36525
            return 1.396971 * t + 23.85306 + 0.000308 * t * t
        }
    }
}
