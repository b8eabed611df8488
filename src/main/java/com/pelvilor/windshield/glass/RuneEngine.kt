package com.pelvilor.windshield.glass

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// Rune engine. Pure logic, no Android types: the generator takes an injected
// random source, so the same seed + the same settings give the same rune.
object RuneEngine {

    class Set(
        val min: Int,
        val max: Int,
        val grid: Char,
        val angles: String,   // "square", "45", or anything else for free angles
        val joined: Boolean,
        val curves: Double,   // 0..1 chance a stroke is curved
        val rings: Boolean,
        val dots: Boolean,
        val mirror: Boolean
    )

    // grid shapes: glyph -> [columns, rows]
    @JvmField
    val GRIDS: Map<Char, IntArray> = mapOf('a' to intArrayOf(3, 3), 'b' to intArrayOf(3, 4), 'c' to intArrayOf(4, 4))
    const val CENTRE = 99
    const val MAX_LINES = 6

    // seeded PRNG (mulberry32) -> () -> Double in [0,1)
    fun rng(seed: Long): () -> Double {
        // Only the low 32 bits of the seed matter.
        var a = (seed and 0xFFFFFFFFL).toInt()
        return {
            a += 0x6D2B79F5.toInt()
            var t = a
            t = (t xor (t ushr 15)) * (t or 1)
            t = t xor (t + (t xor (t ushr 7)) * (t or 61))
            ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
        }
    }

    // integer in [0,n)
    private fun randomInt(rand: () -> Double, n: Int): Int = floor(rand() * n).toInt()

    // point index <-> grid coordinates: point i sits at column i % cols, row i / cols
    fun xy(g: Char, p: Int): IntArray = intArrayOf(p % GRIDS.getValue(g)[0], p / GRIDS.getValue(g)[0])
    fun points(g: Char): Int = GRIDS.getValue(g)[0] * GRIDS.getValue(g)[1]

    // a straight line between two points is allowed? only lines along real grid
    // directions: plain rows, plain columns, and (with the 45 setting) true diagonals
    private fun angleOk(g: Char, a: Int, b: Int, angles: String): Boolean {
        val (ax, ay) = xy(g, a)
        val (bx, by) = xy(g, b)
        val dx = abs(ax - bx)
        val dy = abs(ay - by)
        if (angles == "square") return dx == 0 || dy == 0
        if (angles == "45") return dx == 0 || dy == 0 || dx == dy
        return true
    }

    // segment endpoints always written lowest-point first; reversing a segment flips its curve side
    fun norm(s: IntArray): IntArray {
        if (s[0] < s[1]) return intArrayOf(s[0], s[1], s[2])
        // Swapping ends turns curve 1 into 2 and 2 into 1: [5,2,1] becomes [2,5,2].
        return intArrayOf(s[1], s[0], if (s[2] != 0) 3 - s[2] else 0)
    }

    // would two strokes collide? same chord, or straight strokes sharing a stretch of one line
    private fun overlaps(g: Char, s: IntArray, t: IntArray): Boolean {
        // Compares ordered endpoints, so both strokes must already be normalised; the same chord
        // collides whatever its curve side.
        if (s[0] == t[0] && s[1] == t[1]) return true
        if (s[2] != 0 || t[2] != 0) return false
        val (x1, y1) = xy(g, s[0]); val (x2, y2) = xy(g, s[1])
        val (x3, y3) = xy(g, t[0]); val (x4, y4) = xy(g, t[1])
        val a1 = x2 - x1; val b1 = y2 - y1
        fun cross(x: Int, y: Int) = a1 * (y - y1) - b1 * (x - x1)
        // If either end of t is off the line of s, the strokes can cross but never share a
        // stretch.
        if (cross(x3, y3) != 0 || cross(x4, y4) != 0) return false
        fun along(x: Int, y: Int) = a1 * (x - x1) + b1 * (y - y1)
        val lo = min(along(x3, y3), along(x4, y4)); val hi = max(along(x3, y3), along(x4, y4))
        // Projections are scaled by the squared length of s, so s spans 0 to a1²+b1². For s
        // (0,0)-(2,0) and t (1,0)-(3,0): lo 2, hi 6, shared min(6,4)-max(2,0)=2, an overlap; t
        // (2,0)-(3,0) gives 4-4=0, only a touch.
        val shared = min(hi, a1 * a1 + b1 * b1) - max(lo, 0)
        return shared > 0 // shared stretch of the line = overlap (endpoint touches are fine)
    }

    // can a NEW segment join the existing strokes without colliding?
    fun fits(g: Char, strokes: List<IntArray>, s: IntArray): Boolean {
        if (s[0] == s[1]) return false
        return strokes.none { overlaps(g, it, s) }
    }

    private fun touches(strokes: List<IntArray>, s: IntArray): Boolean =
        strokes.any { it[0] == s[0] || it[0] == s[1] || it[1] == s[0] || it[1] == s[1] }

    // one random segment obeying the settings; null when none can be placed
    private fun randomStroke(g: Char, strokes: List<IntArray>, set: Set, rand: () -> Double): IntArray? {
        val n = points(g)
        // After 60 failed tries the stroke is dropped, so a rune can have fewer lines than chosen.
        repeat(60) {
            val a = randomInt(rand, n)
            val b = randomInt(rand, n)
            if (a == b || !angleOk(g, a, b, set.angles)) return@repeat
            // One rand() is used per candidate, plus one more for the side only when curved.
            val curve = if (rand() < set.curves) randomInt(rand, 2) + 1 else 0
            val s = norm(intArrayOf(a, b, curve))
            if (!fits(g, strokes, s)) return@repeat
            if (set.joined && strokes.isNotEmpty() && !touches(strokes, s)) return@repeat
            return s
        }
        return null
    }

    private fun mirrorPoint(g: Char, p: Int): Int {
        val cols = GRIDS.getValue(g)[0]
        val (x, y) = xy(g, p)
        // Keeps the row and flips the column; on grid a, point 0 maps to 2 and point 4 to itself.
        return y * cols + (cols - 1 - x)
    }

    private fun mirrorStroke(g: Char, s: IntArray): IntArray =
        norm(intArrayOf(mirrorPoint(g, s[0]), mirrorPoint(g, s[1]), if (s[2] != 0) 3 - s[2] else 0))

    // canonical sort, writable once and readable forever
    private fun tidy(r: Rune): Rune {
        // Equal runes always encode alike, and an unsorted valid code re-encodes in sorted order.
        r.s.replaceAll { norm(it) }
        r.s.sortWith(compareBy({ it[0] }, { it[1] }, { it[2] }))
        return r
    }

    // the rune all settings describe. rand contract: all randomness comes from
    // rand()+randomInt in fixed phases, so (seed, settings) always folds alike.
    fun generate(set: Set, rand: () -> Double): Rune {
        val g = if (GRIDS.containsKey(set.grid)) set.grid else 'a'
        val lo = max(1, min(set.min, set.max))
        // min and max may come in either order; for 2 and 5 the count is 2 to 5.
        val hi = min(MAX_LINES, max(set.min, set.max))
        var lines = lo + randomInt(rand, hi - lo + 1)
        val strokes = mutableListOf<IntArray>()
        // With 5 lines chosen, 3 are drawn and mirroring adds at most up to hi in total.
        if (set.mirror) lines = (lines + 1) / 2 // draw half the lines, mirror draws the rest
        repeat(lines) {
            randomStroke(g, strokes, set, rand)?.let { strokes.add(it) }
        }
        if (set.mirror) { // answer with the vertical reflection of what was drawn
            // Iterates a snapshot because mirrors are appended to strokes; a stroke that is its
            // own mirror fails fits as the same chord.
            strokes.toList().forEach { f ->
                val m = mirrorStroke(g, f)
                if (strokes.size < hi && fits(g, strokes, m)) strokes.add(m)
            }
        }
        val r = Rune(g, strokes)
        // Drawn even when dots and rings are both off, so the random sequence for a seed does not
        // depend on those flags.
        val b = rand()
        if (set.dots && b < 0.35) r.d = randomInt(rand, points(g))
        else if (set.rings && b > 0.7) r.r = if (rand() < 0.6) CENTRE else randomInt(rand, points(g))
        return tidy(r)
    }

    // rune code: glyph + start,end,curve triples in base 36 (+ ring "R<p>" or "Rz" for the centre, dot "D<p>")
    private fun toBase36Digit(p: Int): String {
        return p.toString(36)
    }

    fun encode(r: Rune): String {
        val sb = StringBuilder().append(r.g)
        for (s in r.s) sb.append(toBase36Digit(s[0])).append(toBase36Digit(s[1])).append(s[2])
        // CENTRE would need two base-36 digits, so a centre ring is written as z.
        if (r.r >= 0) sb.append('R').append(if (r.r == CENTRE) "z" else toBase36Digit(r.r))
        if (r.d >= 0) sb.append('D').append(toBase36Digit(r.d))
        return sb.toString()
    }

    /**
     * Point digits stop at f because the largest grid has 16 points; 1 to 6 triples match
     * MAX_LINES.
     */
    private val CODE = Regex("^([abc])((?:[0-9a-f][0-9a-f][012]){1,6})(?:R([0-9a-fz]))?(?:D([0-9a-f]))?$")

    // parse + validate a rune code defensively (never trust pasted text):
    // points in range, lines inside their bounds, non-colliding, canonical.
    fun decode(code: String?): Rune? {
        if (code == null || code.length > 40) return null
        val m = CODE.matchEntire(code) ?: return null
        val g = m.groupValues[1][0]
        val n = points(g)
        val r = Rune(g, mutableListOf())
        val body = m.groupValues[2]
        var i = 0
        while (i < body.length) {
            val s = intArrayOf(
                body[i].digitToInt(36), body[i + 1].digitToInt(36), body[i + 2].digitToInt())
            // The regex allows digits up to f, but grid a has 9 points and b 12, so indexes are
            // range-checked here; any overlapping or repeated stroke rejects the whole code.
            if (s[0] >= n || s[1] >= n || !fits(g, r.s, norm(s))) return null
            r.s.add(norm(s))
            i += 3
        }
        val rv = m.groupValues[3]; val dv = m.groupValues[4]
        if (rv.isNotEmpty()) {
            r.r = if (rv == "z") CENTRE else rv.toInt(36)
            if (r.r != CENTRE && r.r >= n) return null
        }
        if (dv.isNotEmpty()) {
            r.d = dv.toInt(36)
            if (r.d >= n) return null
        }
        return tidy(r)
    }
}
