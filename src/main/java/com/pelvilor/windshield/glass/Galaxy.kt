package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.Log

import io.github.cosinekitty.astronomy.Astronomy
import io.github.cosinekitty.astronomy.Observer
import io.github.cosinekitty.astronomy.Time

import java.util.Locale

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin

/**
 * The galactic layer of the sphere: the galactic plane with the Milky Way along it and its centre,
 * five named galaxies, the Milky Way's dwarf satellites, the supergalactic plane, the CMB dipole
 * and the solar apex. J2000 directions are turned into the observer's sky (east, north, up) as Sky
 * turns its bodies, so the layer lines up with them. Nothing is drawn without a place.
 */
class Galaxy {
    /** This glass's own copies of the named galaxies, since each holds its drawn outline. */
    private val ig = NGX.map { Ig(it.i, it.key, it.name, it.kind, it.shape, it.tier, it.g, it.w) }

    // sky vectors for the place [key] at [at], reused for STEP_MS
    private var key = ""
    private var at = 0L
    private var plane = listOf<DoubleArray>()
    private var sgp = listOf<DoubleArray>()
    private var dots = listOf<DoubleArray>()
    private var spots = listOf<DoubleArray>()
    /** The layer was drawn this frame; planeNear draws only then. */
    private var on = false
    /** The scene's marks, kept from draw for planeNear's words. */
    private var marks: Array<Mark>? = null

    private val st = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fl = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** A new place: the sky vectors are taken again and no outline can be tapped until then. */
    fun reset() {
        key = ""
        for (g in ig) { g.pts = null; g.seats.clear() }
    }

    /**
     * Draws the layer after the grid and sets marks 20–31 for the label layout. The words show
     * at labelA while the labels are showing; a galaxy's name only while a tap names it.
     */
    fun draw(c: Canvas, sc: Scene, proj: Proj, R: Double, now: Long, phone: Boolean, labelA: Float, showing: Boolean, word: Paint) {
        marks = sc.labels.marks
        val la = sc.lat; val lo = sc.lon
        if (la == null || lo == null || !sky(now, la, lo)) { off(); return }
        on = true
        val k = if (phone) 1.5 else 1.0
        val pp = plane.map { proj.at(it, R) }
        band(c, pp, R)
        Picture.sphLines(c, listOf(Picture.Line(false, 1.0, false, false, plane)), proj, R, 1.0)
        // the Milky Way's word at the band's nearest point, the plane's a sixth of the circle along
        val n = pp.size - 1
        val top = (0 until n).maxBy { pp[it][2] }
        put(Labels.NM, pp[top], 6.0 * k)
        val a = (top + n / 6) % n; val b = (top + n - n / 6) % n
        put(Labels.PN, pp[if (pp[a][2] >= pp[b][2]) a else b], 3.0 * k)

        val sp = sgp.map { proj.at(it, R) }
        dashed(c, sp, k)
        put(Labels.SG, sp.maxBy { it[2] }, 3.0 * k)

        // outlines: the bright tier at LINE_A, the rest at FAINT_A
        Picture.sphLines(c, ig.mapNotNull { g -> g.pts?.let { Picture.Line(g.tier == 0, 0.8 * k, false, false, it.toList()) } }, proj, R, 1.0)
        for (g in ig) {
            val pts = g.pts ?: continue
            val p = proj.at(spots[SP_NG + g.i], R)
            g.seats.clear(); for (v in pts) g.seats += proj.at(v, R)
            val d = dim(p[2])
            if (g.kind == 0) {
                fl.color = Picture.col(Picture.CUR, Picture.LINE_A * d)
                c.drawCircle(p[0].toFloat(), p[1].toFloat(), (0.9 * k).toFloat(), fl)
            } else {
                val path = trace(g.seats, listOf(g.seats.indices.toList()))
                fl.color = Picture.col(Picture.CUR, 0.06f * d); c.drawPath(path, fl)
            }
            put(Labels.NG + g.i, p, g.seats.maxOf { hypot(it[0] - p[0], it[1] - p[1]) })
        }

        // dwarfs: nearer ones bigger, candidates hollow, ring members circled
        var best: DoubleArray? = null; var bestR = 0.0
        for ((i, d) in DWARF.withIndex()) {
            val p = proj.at(dots[i], R)
            val r = max(1.0, 2.4 - 0.5 * ln(d.sun / 20)) * k
            val al = Picture.LINE_A * dim(p[2])
            if (d.cand) pen(al, 0.7 * k).also { c.drawCircle(p[0].toFloat(), p[1].toFloat(), r.toFloat(), it) }
            else { fl.color = Picture.col(Picture.CUR, al); c.drawCircle(p[0].toFloat(), p[1].toFloat(), r.toFloat(), fl) }
            if (d.ring) pen(al * 0.6f, 0.6 * k).also { c.drawCircle(p[0].toFloat(), p[1].toFloat(), (r + 2.2 * k).toFloat(), it) }
            if (best == null || p[2] > best[2]) { best = p; bestR = r }
        }
        best?.let { put(Labels.DW, it, bestR) }

        // the centre a ringed dot, the dipole a ring, the apex a cross
        for ((j, s) in listOf(Labels.GC, Labels.HD, Labels.AP).withIndex()) {
            val p = proj.at(spots[j], R)
            val x = p[0].toFloat(); val y = p[1].toFloat(); val r = (2.6 * k).toFloat()
            val pn = pen(Picture.LINE_A * dim(p[2]), 0.9 * k)
            when (s) {
                Labels.GC -> { c.drawCircle(x, y, r, pn); fl.color = pn.color; c.drawCircle(x, y, (0.9 * k).toFloat(), fl) }
                Labels.HD -> c.drawCircle(x, y, r, pn)
                else -> { c.drawLine(x - r, y - r, x + r, y + r, pn); c.drawLine(x - r, y + r, x + r, y - r, pn) }
            }
            put(s, p, r.toDouble())
        }

        if (!showing) return
        val named = sc.igNamed(now)
        words(c, listOf(Labels.GC, Labels.DW, Labels.SG, Labels.HD, Labels.AP) + (if (named >= 0) listOf(Labels.NG + named) else emptyList()), labelA, phone, word)
    }

    /** The front half of the plane again over the bodies, clear of the rune within youR, and its words. */
    fun planeNear(c: Canvas, proj: Proj, R: Double, youR: Double, labelA: Float, phone: Boolean, word: Paint) {
        if (!on) return
        val front = runs(plane.map { proj.at(it, R) }, true).map { r -> Picture.Line(false, 1.0, false, false, r.map { plane[it] }) }
        c.save()
        if (youR > 0) c.clipOutPath(Path().apply { addCircle(500f, 500f, (youR + 3).toFloat(), Path.Direction.CW) })
        Picture.sphLines(c, front, proj, R, 1.0)
        c.restore()
        words(c, listOf(Labels.NM, Labels.PN), labelA, phone, word)
    }

    /** The galaxy whose drawn outline passes nearest the tap, within slop; null when none does. */
    fun igHit(x: Double, y: Double, slop: Double): Ig? {
        var best: Ig? = null; var bd = slop
        for (g in ig) for (j in 0 until g.seats.size - 1) {
            val d = toSeg(x, y, g.seats[j], g.seats[j + 1])
            if (d < bd) { bd = d; best = g }
        }
        return best
    }

    /** Takes the sky vectors again once the place changed or STEP_MS passed; false when that fails. */
    private fun sky(now: Long, la: Double, lo: Double): Boolean {
        val k = "$la:$lo"
        if (k == key && abs(now - at) < STEP_MS) return true
        return try {
            val t = Time.fromMillisecondsSince1970(now)
            val m = Astronomy.rotationEqjHor(t, Observer(la, lo, 0.0))
            fun h(a: DoubleArray) = Sky.hor(m, a, t)
            plane = PLANE.map(::h); sgp = SGP.map(::h); dots = DWARF_V.map(::h); spots = SPOTS.map(::h)
            for (g in ig) g.pts = OUT[g.i].map(::h).toTypedArray()
            key = k; at = now; true
        } catch (e: Exception) {
            Log.w("Windshield", "native glass: no galaxy", e)
            reset(); false
        }
    }

    /** Nothing of the layer is drawn: its marks go off and no outline can be tapped. */
    private fun off() {
        on = false
        marks?.let { for (j in Labels.GC..Labels.AP) it[j].on = false }
        for (g in ig) g.seats.clear()
    }

    /** Sets mark j at projected point p with radius r; far turns with hysteresis about the limb. */
    private fun put(j: Int, p: DoubleArray, r: Double) {
        val m = marks!![j]
        m.X = p[0]; m.Y = p[1]; m.r = r; m.depth = p[2]
        m.far = if (m.far) p[2] < 0.03 else p[2] < -0.03
        m.on = true
    }

    /** The Milky Way: three soft strokes along the plane, inside the sphere, fainter behind. */
    private fun band(c: Canvas, pp: List<DoubleArray>, R: Double) {
        c.save(); c.clipPath(Path().apply { addCircle(500f, 500f, R.toFloat(), Path.Direction.CW) })
        for (front in listOf(false, true)) {
            val path = trace(pp, runs(pp, front))
            for (w in BAND) pen(if (front) 0.022f else 0.009f, R * w).also { it.strokeJoin = Paint.Join.ROUND; c.drawPath(path, it) }
        }
        c.restore()
    }

    /** The supergalactic plane: dashed all round, thinner and fainter behind. */
    private fun dashed(c: Canvas, pp: List<DoubleArray>, k: Double) {
        for (front in listOf(false, true)) {
            val pn = pen(Picture.FAINT_A * (if (front) 1f else 0.5f), (if (front) 1.0 else 0.6) * k)
            pn.pathEffect = DashPathEffect(if (front) floatArrayOf(4f, 4f) else floatArrayOf(1.5f, 4f), 0f)
            c.drawPath(trace(pp, runs(pp, front)), pn)
        }
    }

    /** The words of marks js that are on, centred on their placed spots; filled when near, outlined when far. */
    private fun words(c: Canvas, js: List<Int>, a: Float, phone: Boolean, word: Paint) {
        val m = marks ?: return
        if (a < 0.003f) return
        word.textSize = if (phone) 21f else 11f; word.letterSpacing = if (phone) 0.06f else 0.12f
        word.textAlign = Paint.Align.CENTER
        for (j in js) {
            val mk = m[j]; val s = mk.word ?: continue
            if (!mk.on) continue
            if (mk.far) { word.style = Paint.Style.STROKE; word.strokeWidth = if (phone) 1.1f else 0.6f } else word.style = Paint.Style.FILL
            word.color = Picture.col(Picture.CUR, Picture.TEXT_A * a * (if (mk.far) 0.6f else 1f))
            c.drawText(s.uppercase(Locale.ROOT), (mk.X + mk.ox).toFloat(), (mk.Y + mk.oy).toFloat(), word)
        }
        word.style = Paint.Style.FILL; word.textAlign = Paint.Align.LEFT
    }

    private fun pen(a: Float, w: Double): Paint {
        st.reset(); st.isAntiAlias = true; st.style = Paint.Style.STROKE
        st.color = Picture.col(Picture.CUR, a); st.strokeWidth = w.toFloat(); return st
    }

    companion object {
        /** How long one set of sky vectors serves; the sky turns 0.04° meanwhile. */
        private const val STEP_MS = 10_000L
        /** Smallest drawn half-length of an outline, degrees, so the small ones still show. */
        private const val MIN_A = 0.6
        /** The outline's points: 2·24 + 1, the last on the first. */
        private const val OUT_N = 48
        /** Widths of the band's strokes as fractions of the sphere's radius. */
        private val BAND = doubleArrayOf(0.22, 0.13, 0.06)

        /**
         * The named galaxies. kind: 0 has a bright core, 1 is a cloud; shape: minor over major
         * axis in percent; tier 0 are the bright ones; g: J2000 RA and Dec and the major axis's
         * position angle, degrees; w: major axis in arcminutes.
         */
        @JvmField val NGX: Array<Ig> = arrayOf(
            Ig(0, "m31", "Andromeda", 0, 32, 0, doubleArrayOf(10.6846, 41.2692, 35.0), 190.0),
            Ig(1, "m33", "Triangulum", 0, 59, 1, doubleArrayOf(23.4621, 30.6599, 23.0), 70.8),
            Ig(2, "lmc", "Large Magellanic Cloud", 1, 85, 0, doubleArrayOf(80.8942, -69.7561, 170.0), 645.0),
            Ig(3, "smc", "Small Magellanic Cloud", 1, 58, 0, doubleArrayOf(13.1867, -72.8286, 45.0), 320.0),
            Ig(4, "cena", "Centaurus A", 0, 78, 1, doubleArrayOf(201.3651, -43.0191, 35.0), 25.7),
        )

        /**
         * The Milky Way's dwarf satellites: J2000 RA and Dec in degrees, distance from the
         * galactic centre and from the Sun in kpc. Canis Major is a candidate, seen in the
         * Monoceros Ring.
         */
        internal val DWARF = listOf(
            Near("sgr", "Sagittarius", 283.83, -30.55, 18.0, 26.0, false, false),
            Near("cma", "Canis Major", 108.1, -27.67, 13.0, 7.7, true, true),
            Near("umi", "Ursa Minor", 227.29, 67.22, 78.0, 76.0, false, false),
            Near("dra", "Draco", 260.05, 57.92, 76.0, 76.0, false, false),
            Near("scl", "Sculptor", 15.04, -33.71, 86.0, 86.0, false, false),
            Near("sex", "Sextans", 153.26, -1.61, 89.0, 86.0, false, false),
            Near("car", "Carina", 100.40, -50.97, 107.0, 105.0, false, false),
            Near("fnx", "Fornax", 40.0, -34.45, 149.0, 147.0, false, false),
            Near("leo2", "Leo II", 168.37, 22.15, 236.0, 233.0, false, false),
            Near("leo1", "Leo I", 152.12, 12.31, 258.0, 254.0, false, false),
        )

        /** J2000 unit vector of RA and Dec, degrees. */
        private fun eq(ra: Double, dec: Double) =
            doubleArrayOf(cos(dec * RAD) * cos(ra * RAD), cos(dec * RAD) * sin(ra * RAD), sin(dec * RAD))

        // galactic axes in J2000: z the north galactic pole, x toward the centre
        private val GCV = eq(266.425, -29.0)
        private val GZ = eq(192.85948, 27.12825)
        private val GX = Sky.unit(Sky.mix(GCV, 1.0, GZ, -Sky.dot(GCV, GZ)))!!
        private val GY = Sky.cross(GZ, GX)
        private fun gal(l: Double, b: Double) = Sky.pointAt(GX, GY, GZ, b, l)
        // supergalactic axes: the pole at l 47.37, b 6.32 and longitude 0 at l 137.37, b 0
        private val SZ = gal(47.37, 6.32)
        private val SX = gal(137.37, 0.0)
        private val SY = Sky.cross(SZ, SX)

        /** The planes every 5°, closed. */
        private val PLANE = (0..72).map { gal(it * 5.0, 0.0) }
        private val SGP = (0..72).map { Sky.pointAt(SX, SY, SZ, 0.0, it * 5.0) }
        private val DWARF_V = DWARF.map { eq(it.ra, it.dec) }
        /** The galactic centre, the CMB dipole, the solar apex, then the galaxies' centres. */
        private val SPOTS = listOf(GCV, gal(264.0, 48.3), eq(277.0, 30.0)) + NGX.map { eq(it.g[0], it.g[1]) }
        private const val SP_NG = 3

        /** Each galaxy's outline in J2000: an ellipse about its centre along its position angle. */
        private val OUT = NGX.map { g ->
            val c = eq(g.g[0], g.g[1])
            val e = Sky.unit(Sky.cross(doubleArrayOf(0.0, 0.0, 1.0), c))!!   // east
            val n = Sky.cross(c, e)                                           // north
            val pa = g.g[2] * RAD
            val u = Sky.mix(n, cos(pa), e, sin(pa)); val v = Sky.mix(n, -sin(pa), e, cos(pa))
            // wide entries are drawn at half their size
            val a = max(MIN_A, g.w / 120 * g.q) * RAD; val b = a * g.shape / 100
            (0..OUT_N).map { j ->
                val t = 2 * PI * j / OUT_N
                Sky.unit(Sky.mix(Sky.mix(c, 1.0, u, a * cos(t)), 1.0, v, b * sin(t)))!!
            }
        }

        /** 1 in front, easing to 0.45 over the first 0.10 behind the limb. */
        private fun dim(d: Double) = (1 - 0.55 * Picture.ease(-d / 0.10)).toFloat()

        /**
         * Index runs of the closed polyline pp (last point on the first) on one side of the
         * limb, each with one point beyond either end so the two sides meet.
         */
        private fun runs(pp: List<DoubleArray>, front: Boolean): List<List<Int>> {
            val n = pp.size - 1
            val inn = BooleanArray(n) { (pp[it][2] >= 0) == front }
            if (inn.all { it }) return listOf((0..n).toList())
            if (inn.none { it }) return emptyList()
            // scanning from just past an outside point, every run closes before the scan ends
            val s = (0 until n).first { !inn[it] }
            val out = ArrayList<List<Int>>(); var cur: ArrayList<Int>? = null
            for (q in 1..n) {
                val i = (s + q) % n
                if (inn[i]) {
                    if (cur == null) { cur = arrayListOf((i + n - 1) % n); out += cur }
                    cur.add(i)
                } else if (cur != null) { cur.add(i); cur = null }
            }
            return out
        }

        private fun trace(pp: List<DoubleArray>, rs: List<List<Int>>) = Path().apply {
            for (r in rs) r.forEachIndexed { j, i -> if (j == 0) moveTo(pp[i][0].toFloat(), pp[i][1].toFloat()) else lineTo(pp[i][0].toFloat(), pp[i][1].toFloat()) }
        }

        /** Screen distance from (x, y) to the segment a–b. */
        private fun toSeg(x: Double, y: Double, a: DoubleArray, b: DoubleArray): Double {
            val dx = b[0] - a[0]; val dy = b[1] - a[1]; val l2 = dx * dx + dy * dy
            val u = if (l2 > 0) (((x - a[0]) * dx + (y - a[1]) * dy) / l2).coerceIn(0.0, 1.0) else 0.0
            return hypot(x - a[0] - u * dx, y - a[1] - u * dy)
        }
    }
}
