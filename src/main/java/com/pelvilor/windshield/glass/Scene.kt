package com.pelvilor.windshield.glass

import android.graphics.Paint
import android.util.Log
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONObject

/** The scene — the state the glass is painted from: the cached sky, the
 *  chart, the labels and the timers that fade them in and out. */
class Scene(@JvmField var lat: Double?, @JvmField var lon: Double?) {

    /* chart / screen */
    @JvmField var picture: Shown? = null
    @JvmField var lens: Lens? = null
    @JvmField var extra: Extra? = null
    @JvmField var vsync = 0L
    @JvmField var dens = 1f
    /** Dial radius: 232 while a zodiac chart without a true sky is up, else 272. */
    @JvmField var DR = 272.0
    @JvmField var scrW = 0
    @JvmField var scrH = 0

    /* clocks */
    @JvmField var loopT = 0.0
    private var loopLast = 0L

    @JvmField val glass = Glass()

    @JvmField val labels = Labels()

    @JvmField val cal = Cal()

    @JvmField val buttons = Buttons()

    @JvmField val zodiac = Zodiac()

    @JvmField val galaxy = Galaxy()

    @JvmField val you = You()

    @JvmField val clock = Clock()

    @JvmField val instruments = Instruments()

    @JvmField val stage: Stage = Door(this)

    /* sphere */
    private val bodyCount = Sky.PL.size
    @JvmField val ux = DoubleArray(bodyCount)
    @JvmField val uy = DoubleArray(bodyCount)
    @JvmField val hasU = BooleanArray(bodyCount)
    @JvmField val side = IntArray(bodyCount)

    private var key = ""

    /** Sets the chart; a changed chart drops the placed labels and the named body. */
    fun chart(birth: Boolean, zodiac: String, wheel: String, houses: String) {
        if (this.zodiac.set(birth, zodiac, wheel, houses)) {
            labels.placed = false; named = -1
        }
        setDR()
    }

    /** Picks the dial radius; a change drops the placed labels and the cached sky. */
    private fun setDR() {
        val d = if (zodiac.zod && !zodiac.ztrue(lat != null && lon != null)) 232.0 else 272.0
        if (d != DR) { DR = d; labels.placed = false
            skyFrom = null; skyTo = null }
    }

    /* sky cache */
    private var skyFrom: SkyAt? = null
    private var skyTo: SkyAt? = null

    /** The sky at [ms], interpolated between two cached skies a minute
     *  apart; null without a fix or when the sky cannot be computed. */
    fun sky(ms: Long, k: Double, ppu: Double): SkyAt? {
        val lat = this.lat ?: return null; val lon = this.lon ?: return null
        // Both cached skies depend on k and ppu, so a change in either recomputes both skies and
        // drops the placed labels.
        val k2 = "$k:$ppu"
        return try {
            var a = skyFrom
            var b = skyTo
            if (a == null || b == null || k2 != key) {
                key = k2; a = Sky.at(ms, lat, lon, k, ppu)
                b = Sky.at(ms + SKY_STEP, lat, lon, k, ppu); labels.placed = false
            } else if (ms > b.t) {
                // A short gap moves on to the next sky; a long one recomputes from now.
                if (ms - b.t < SKY_STEP * 5) a = b
                else a = Sky.at(ms, lat, lon, k, ppu)
                // The next sky is always at least one step past the start sky. Labels are only
                // marked due here, so they are refitted later rather than dropped.
                b = Sky.at(max(ms, a.t) + SKY_STEP, lat, lon, k, ppu); labels.due = true
            }
            skyFrom = a; skyTo = b
            // Guards the division when both skies share a time.
            val span = (b.t - a.t).takeIf { it != 0L } ?: 1L
            // Clamped so times outside the two skies hold at the ends. For example, 30 s past a
            // with a 60 s step gives u = 0.5.
            val u = ((ms - a.t).toDouble() / span).coerceIn(0.0, 1.0)
            SkyAt(ms, a.sunAlt, Array(bodyCount) { Sky.lerpV(a.v[it], b.v[it], u) },
                Array(bodyCount) { Art(a.fr[it].ops, Sky.lerpV(a.fr[it].up, b.fr[it].up, u),
                    Sky.lerpV(a.fr[it].rt, b.fr[it].rt, u), a.fr[it].ext, a.fr[it].r) })
        } catch (e: Exception) {
            Log.w("Windshield", "native glass: no sky", e)
            // A failure drops both skies, so the next call starts fresh.
            skyFrom = null; skyTo = null; null
        }
    }

    /** Per body: whether it is far, when that last changed, and whether it has been set. */
    @JvmField val far = BooleanArray(bodyCount); @JvmField val farAt = LongArray(bodyCount); @JvmField val farSet = BooleanArray(bodyCount)

    /** How far body [j] is along its far fade, 0..1. */
    fun farK(j: Int, now: Long): Float {
        // e is 0 at the change and 1 once FAR_MS has passed.
        val e = (now - farAt[j]).toDouble() / FAR_MS
        val k = Picture.ease(e).toFloat()
        return if (far[j]) k else 1f - k
    }
    /**
     * True while any body changed within the last FAR_MS, so frames keep coming during a fade.
     */
    fun farMoving(now: Long) = farAt.any { now - it < FAR_MS }

    /** Advances [loopT] by the time since the last running frame, capped
     *  at 250 ms; a stop forgets the last frame. */
    fun loop(now: Long, run: Boolean) {
        if (run && loopLast != 0L)
            // A backward clock adds nothing, and a long pause adds at most 250 ms.
            loopT += (now - loopLast).coerceAtLeast(0L).coerceAtMost(250L).toDouble()
        loopLast = if (run) now else 0L
    }

    /** Cubic bezier (0.42, 0, 0.58, 1): y at a given x, solved by Newton steps. */
    private fun easeIO(x0: Double): Double {
        val x = max(0.0, min(1.0, x0))
        var t = x
        for (step in 0 until 8) {
            val i = 1 - t
            val bx = 3 * i * i * t * 0.42 + 3 * i * t * t * 0.58 + t * t * t - x
            val dx = 3 * i * i * 0.42 + 6 * i * t * (0.58 - 0.42) + 3 * t * t * (1 - 0.58)
            // Stops before dividing by a near-zero slope.
            if (dx < 1e-6) break
            t = max(0.0, min(1.0, t - bx / dx))
        }
        // The curve's y control points are 0 and 1, so y runs from 0 at t=0 to 1 at t=1.
        return 3 * (1 - t) * t * t + t * t * t
    }

    /** An 11 s cycle in [0, 1]: rises for the first 45 %, falls for the
     *  rest; a steady 1 when calm. */
    fun breath(): Double {
        if (glass.calm) return 1.0
        // For example, loopT 22 000 gives p 0, a fresh rise, which peaks at 4950 ms into the
        // cycle.
        val p = (loopT % 11000.0) / 11000.0
        return if (p < 0.45) easeIO(p / 0.45) else 1 - easeIO((p - 0.45) / 0.55)
    }

    /** A slow yaw in degrees, eased back and forth between -16 and 14,
     *  one way per 28 s; 0 when calm. */
    fun sway(): Double {
        if (glass.calm) return 0.0
        val p = loopT / 28000.0
        val seg = floor(p); val f = p - seg
        // Odd segments run backward, so the yaw goes out and back. For example, loopT 42 000 gives
        // seg 1, f 0.5, phase 0.5, and a yaw of -1.
        val phase = if (seg.toLong() % 2 == 1L) 1 - f else f
        return -16 + 30 * easeIO(phase)
    }
    fun looping(awake: Boolean) = awake && !glass.calm

    /** Names the body, sign or deep-sky object nearest a tap for
     *  [NAME_MS]; false when nothing is near enough. */
    fun bodyName(x: Double, y: Double, ppu: Double, now: Long): Boolean {
        // 22 screen pixels in chart units; a ppu of zero or less counts as 1.
        val slop = 22 / (if (ppu > 0.0) ppu else 1.0)
        var best = -1
        var bestDist = Double.MAX_VALUE
        for (mark in labels.marks) {
            // Only marks without a word can be picked here.
            if (!mark.on || mark.word != null) continue
            // the body itself, then its glyph
            val spots = arrayOf(
                doubleArrayOf(mark.X, mark.Y, mark.r + slop),
                doubleArrayOf(mark.X + mark.ox, mark.Y + mark.oy - mark.f * 0.35, mark.w / 2 + slop))
            for (spot in spots) {
                val dist = hypot(x - spot[0], y - spot[1])
                if (dist < spot[2] && dist < bestDist) {
                    best = mark.id
                    bestDist = dist
                }
            }
        }
        val sign = zodiac.signAt(x, y, slop, true)
        // A sign wins only when it is nearer than the best body.
        if (sign != null && sign.second < bestDist) {
            best = sign.first + SIGN
        }
        // Deep-sky objects are tried only when no body or sign was hit.
        if (best < 0) {
            val ig = galaxy.igHit(x, y, slop) ?: return false
            best = ig.i + 300
        }
        named = best
        namedUntil = now + NAME_MS
        return true
    }

    /** The named pick: body ids below [SIGN], signs from [SIGN], deep-sky objects from 300. */
    @JvmField var named = -1
    @JvmField var namedUntil = 0L
    fun nameShows(id: Int, now: Long) = id == named && now < namedUntil
    /**
     * Signs occupy [SIGN, 300), so sign indices must stay below 200.
     */
    fun signNamed(now: Long) = if (named >= SIGN && named < 300 && now < namedUntil) named - SIGN else -1
    fun igNamed(now: Long) = if (named >= 300 && now < namedUntil) named - 300 else -1

    /** A new fix: drops the cached sky, the placed labels and the far
     *  memory, resets zodiac and galaxy, and sets the magnetic declination
     *  (0 without a fix or when it cannot be computed). */
    fun place(la: Double?, lo: Double?, now: Long) {
        // An unchanged fix keeps the cached sky and the labels.
        if (la != lat || lo != lon) {
            lat = la; lon = lo
            skyFrom = null; skyTo = null; labels.placed = false
            farSet.fill(false)
            zodiac.reset()
            galaxy.reset()
            setDR()
            glass.dec = if (la != null && lo != null)
                try {
                    Wmm.declination(la, lo, now).let { if (it.isFinite()) it else 0.0 }
                } catch (e: Exception) {
                    0.0
                }
            else 0.0
        }
    }

    /* label fade */
    private var labFrom = 0L
    private var labUntil = 0L
    private var labGone = 0L

    /** A touch shows the labels for 7 s; they then fade out by 9.5 s. */
    fun touched(now: Long) {
        // Only a touch after labUntil restarts the fade-in. labFrom is set back in proportion to
        // the current alpha, so labels still fading out don't snap to 0.
        if (now >= labUntil) labFrom = now - (labelAlpha(now) * Labels.IN_MS).toLong()
        labUntil = Labels.SHOW_MS + now
        labGone = now + Labels.SHOW_MS + Labels.OUT_MS
    }

    /**
     * 0 before any touch. Fades in over 800 ms, holds until labUntil, then fades out over 2500 ms,
     * ending at labGone (7000 + 2500 = 9500).
     */
    fun labelAlpha(now: Long): Float =
        if (labFrom == 0L) 0f
        else (if (now < labUntil) Picture.ease((now - labFrom).toDouble() / Labels.IN_MS)
        else Picture.ease(1 - (now - labUntil).toDouble() / Labels.OUT_MS)).toFloat()

    fun labClass(now: Long) = labFrom != 0L && now >= labFrom && now < labUntil

    fun labShowing(now: Long) = labFrom != 0L && now < labGone

    /**
     * True during the fade-in and the fade-out, when frames must keep coming.
     */
    fun labMoving(now: Long) = labFrom != 0L && (now < labFrom + Labels.IN_MS || now >= labUntil && now < labGone)

    fun labHideAt() = labUntil

    /** Takes the stored records; true when they changed what is shown. */
    fun records(get: (String) -> JSONObject?, seed: Long, takeoff: Long?, tz: String?, now: Long): Boolean {
        clock.takeoff = takeoff
        // A null or empty zone means none.
        clock.tz = if (!tz.isNullOrEmpty()) TimeZone.getTimeZone(tz) else null
        val set = you.set(get, seed, now, glass.calm)
        if (set) labels.due = true
        return set
    }

    fun readings(r: Readings, now: Long) {
        instruments.read(r, now)
    }

    fun youLay(phone: Boolean, now: Long) {
        val pad = if (phone) 20.0 else 13.0
        val glyphSize = if (phone) 30.0 else 19.0
        you.settle(now)
        val r = you.r
        you.lay(pad, glyphSize)
        // A changed radius moves the clear space, so the labels are refitted.
        if (you.r != r) labels.due = true
        clock.lay(phone, pad, glyphSize)
        clock.tick(now, DR + 10)
    }

    /** Measures every label and fits them around the boxes already taken:
     *  the compass letters, the bottom mark, the clock and the centre. */
    fun layout(now: Long, phone: Boolean, labSize: Float, letter: Paint, glyph: Paint, d: Double) {
        val showing = labShowing(now)
        // A due refit waits while the labels are showing, so shown labels don't jump; an unplaced
        // or moved layout is always redone.
        if (labels.placed && (!labels.due || showing) && !labels.moved(glass, now)) return
        val glyphSize = if (phone) 30.0 else 19.0
        glyph.textSize = glyphSize.toFloat()
        // The caller's letter spacing is saved and restored below.
        val spacing = letter.letterSpacing
        letter.textSize = labSize
        letter.letterSpacing = if (phone) 0.06f else 0.12f
        for (mark in labels.marks) {
            val word = mark.word
            if (word != null) {
                val size = labSize.toDouble()
                mark.f = size
                val measured = letter.measureText(word.uppercase(Locale.ROOT)).toDouble()
                // A zero measurement falls back to 0.7 of the size per character.
                mark.w = if (measured > 0.0) measured else word.length * (size * 0.7)
            } else {
                mark.f = glyphSize
                // U+FE0E asks for the text form of the glyph rather than an emoji.
                val measured = glyph.measureText("${Sky.PL[mark.j].second}\ufe0e").toDouble()
                mark.w = if (measured > 0.0) measured else glyphSize * 0.7
            }
        }
        letter.letterSpacing = spacing
        val boxes = ArrayList<DoubleArray>()
        letter.textSize = labSize
        val metrics = letter.fontMetrics
        for ((i, s) in listOf("N", "E", "S", "W").withIndex()) {
            // Degrees to radians, so N sits at the top and E, S, W follow clockwise around
            // 500,500.
            val angle = i * 90 * RAD
            val reach = d + 16
            val p = glass.rot(500 + sin(angle) * reach, 500 - reach * cos(angle))
            val half = letter.measureText(s) / 2
            boxes.add(doubleArrayOf(p[0] - half, p[1] + 4 + metrics.ascent, p[0] + half, p[1] + 4 + metrics.descent))
        }
        boxes.add(doubleArrayOf(480.0, 802.0, 520.0, 842.0))
        boxes.add(clock.reserve())
        val r = if (you.you != null) you.r else 18.0
        val lo = 500 - r
        val hi = 500 + r
        // The centre box has a half side of 18 when there is no you.
        boxes.add(doubleArrayOf(lo, lo, hi, hi))
        zodiac.boxes(boxes, phone)
        labels.fit(boxes, glass, showing, false, now)
    }

    companion object {
        const val FAR_MS = 2500L
        const val NAME_MS = 7000L
        /**
         * Body ids must stay below SIGN.
         */
        const val SIGN = 100
        const val SKY_STEP = 60_000L
    }
}
