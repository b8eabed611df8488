package com.pelvilor.windshield.glass

import java.util.TreeMap
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a self-rune from the runes held in the stored memories, starting
 * from a seed-derived base rune. Same seed + same memory = same result.
 */
object RuneSelf {

    /**
     * A held rune with its weight and the memory it came from; identity is
     * [RuneEngine.encode].
     */
    class Entry(@JvmField val g: Rune, @JvmField var w: Int, @JvmField val from: String)

    /** Collects the runes held in the stored memories, de-duplicated by
     *  their encoded form (a duplicate keeps the higher weight). */
    fun gather(get: (String) -> JSONObject?): List<Entry> {
        val entries = ArrayList<Entry>()
        val byKey = HashMap<String, Entry>()

        fun add(r: Rune?, weight: Int, from: String) {
            // Undecodable or stroke-less runes are skipped.
            if (r == null || r.s.isEmpty()) return
            val key = RuneEngine.encode(r)
            // A repeated rune raises the weight but keeps its first source and its first place in
            // the list.
            byKey[key]?.let { it.w = maxOf(it.w, weight); return }
            Entry(r, weight, from).also { byKey[key] = it; entries.add(it) }
        }

        fun codes(o: Any?, weight: Int, from: String) {
            if (o !is JSONArray) return
            for (i in 0 until o.length()) (o.opt(i) as? String)?.let { add(RuneEngine.decode(it), weight, from) }
        }

        val runes = get("fc-runes-v1")
        codes(runes?.opt("kept"), 2, "runes")
        /**
         * Feast is read only when pavement is absent.
         */
        codes((get("fc-pavement-v1") ?: get("fc-feast-v1"))?.opt("runes"), 1, "pavement")

        // the walk: each entry of "got" is an array whose second element is a rune code
        get("fc-walk-v1")?.opt("got")?.let { got ->
            if (got is JSONArray) for (i in 0 until got.length()) {
                (got.opt(i) as? JSONArray)?.opt(1)?.let { if (it is String) add(RuneEngine.decode(it), 1, "walk") }
            }
        }

        // the figures: each is a comma-separated list of digit pairs, turned
        // into straight strokes (third element 0) at weight 1
        val figurePattern = Regex("^[0-8]{2}(?:,[0-8]{2}){0,7}$")
        get("fc.icons.v1")?.opt("fig")?.let { fig ->
            if (fig is JSONArray) for (i in 0 until fig.length()) {
                (fig.opt(i) as? String)?.let { fg ->
                    if (figurePattern.matches(fg)) {
                        val strokes: MutableList<IntArray> = fg.split(',').map { pt ->
                            intArrayOf(pt[0].digitToInt(), pt[1].digitToInt(), 0)
                        }.toMutableList()
                        add(Rune('a', strokes), 1, "figure")
                    }
                }
            }
        }
        return entries
    }

    /** The rune generated from the seed alone. */
    fun base(seed: Long): Rune =
        RuneEngine.generate(BASE, RuneEngine.rng((seed and 0xFFFFFFFFL)))

    // stable per-seed tie-break: a hash of seed and key mapped to [0, 1),
    // so equal counts resolve the same way every time
    private fun tie(seed: Long, s: String): Double {
        // Only the low 32 bits of the seed are used, and the multiply wraps in Int arithmetic.
        var h: Int = seed.toInt()
        for (c in s) {
            h = h xor c.code
            h *= -1640531535 // 0x9e3779b1
        }
        // The top 24 bits divided by 2^24 give a value in [0, 1).
        return (h.toLong() and 0xFFFFFFFFL).ushr(8) / 16777216.0
    }

    // key with the highest count; the first one wins on equal counts
    private fun <K> Map<K, Int>.mode(): K? {
        var best: K? = null
        var n = -1
        // Strict > means the first key in iteration order wins ties.
        for ((k, c) in this) if (c > n) { n = c; best = k }
        return best
    }

    /** The most-held glyph, its weighted mean stroke count, the most-held
     *  strokes that keep the rune decodable, and the weighted-majority
     *  row/dir marks. */
    fun self(entries: List<Entry>, seed: Long): Rune {
        // The base is always counted once at weight 1, so the weight is never zero.
        val all = listOf(Entry(base(seed), 1, "base")) + entries
        if (all.size == 1) return all[0].g

        // This is insertion-ordered and the base comes first, so the base glyph wins a tie in the
        // weighted count.
        val byGlyph = LinkedHashMap<Char, Int>()
        for (e in all) byGlyph[e.g.g] = (byGlyph[e.g.g] ?: 0) + e.w
        val glyph = byGlyph.mode()!!
        val held = all.filter { it.g.g == glyph }

        val moves = LinkedHashMap<String, Int>()
        var total = 0
        var weightTotal = 0
        // Sorted maps, so on equal weight the lowest row or dir wins.
        val rows = TreeMap<Int, Int>()
        val dirs = TreeMap<Int, Int>()
        var rn = 0
        var dn = 0
        for (e in held) {
            weightTotal += e.w; total += e.w * e.g.s.size
            for (m in e.g.s) {
                val k = "${m[0]}.${m[1]}.${m[2]}"
                moves[k] = (moves[k] ?: 0) + e.w
            }
            if (e.g.r >= 0) { rn += e.w; rows[e.g.r] = (rows[e.g.r] ?: 0) + e.w }
            if (e.g.d >= 0) { dn += e.w; dirs[e.g.d] = (dirs[e.g.d] ?: 0) + e.w }
        }
        // Example: a total of 7 strokes over a weight of 2 gives 3.5, which rounds to 4. The
        // result is clamped to 1..6.
        val depth = maxOf(1, minOf(6, jsRound(total.toDouble() / weightTotal)))

        val elaborated = Rune(glyph, ArrayList())
        // The tie term stays below 0.01, so it only reorders moves with equal counts and never
        // overrides a count difference of 1.
        val order = moves.keys.sortedWith { a, b ->
            // count descending, ties broken per seed
            (moves[b]!! + tie(seed, b) * 0.01).compareTo(moves[a]!! + tie(seed, a) * 0.01)
        }
        for (k in order) {
            if (elaborated.s.size >= depth) break
            val mv = k.split('.').map { it.toInt() }.toIntArray()
            // The candidate is built on a copy, so a stroke that does not round-trip leaves the
            // rune unchanged.
            val cand = Rune(glyph, (elaborated.s + listOf(mv)).toMutableList())
            // keep the stroke only if the rune still round-trips
            if (RuneEngine.decode(RuneEngine.encode(cand)) != null) elaborated.s.add(mv)
        }
        // A mark is kept only when the runes carrying it hold at least half the weight, e.g. 3 of
        // 6.
        if (rn * 2 >= weightTotal) elaborated.r = rows.mode()!!
        if (dn * 2 >= weightTotal) elaborated.d = dirs.mode()!!

        // fall back to the base rune if the result does not round-trip
        return RuneEngine.decode(RuneEngine.encode(elaborated)) ?: all[0].g
    }

    // rounds half up, like JavaScript's Math.round
    private fun jsRound(x: Double): Int = Math.floor(x + 0.5).toInt()

    /** A rune as polylines in a 100x100 box: one per stroke (0 = straight,
     *  otherwise a 13-point quadratic curve bulging to one side), a 33-point
     *  ring for the row mark and a closed square for the dir mark. */
    fun lines(g: Rune): List<List<DoubleArray>> {
        val (cols, rows) = RuneEngine.GRIDS.getValue(g.g)
        val span = maxOf(cols - 1, rows - 1)
        // The longer grid side spans 60 units centred on 50. With 3 columns, step is 30 and x0 is
        // 20.
        val step = 60.0 / span
        val x0 = 50 - (cols - 1) * step / 2
        val y0 = 50 - (rows - 1) * step / 2
        fun pt(i: Int) = doubleArrayOf(x0 + (i % cols) * step, y0 + (i / cols) * step)
        val out = ArrayList<List<DoubleArray>>()
        for (m in g.s) {
            val a = pt(m[0]); val b = pt(m[1])
            if (m[2] == 0) out.add(listOf(a, b))
            else {
                val s = if (m[2] == 1) 1.0 else -1.0
                // The control point sits at the chord midpoint, pushed sideways by 0.42 of the
                // chord. A value of 1 bends one way and any other nonzero value bends the other.
                val c = doubleArrayOf((a[0] + b[0]) / 2 - s * (b[1] - a[1]) * 0.42,
                    (a[1] + b[1]) / 2 + s * (b[0] - a[0]) * 0.42)
                out.add((0..12).map { k ->
                    val t = k / 12.0; val u = 1 - t
                    doubleArrayOf(u * u * a[0] + 2 * u * t * c[0] + t * t * b[0],
                        u * u * a[1] + 2 * u * t * c[1] + t * t * b[1])
                })
            }
        }
        if (g.r >= 0) {
            // a CENTRE ring sits in the middle of the box
            val c = if (g.r == RuneEngine.CENTRE) doubleArrayOf(50.0, 50.0) else pt(g.r)
            // The ring radius is half a grid step.
            val r = 0.5 * step
            out.add((0..32).map { k ->
                val ang = k / 32.0 * 2 * Math.PI
                doubleArrayOf(c[0] + r * cos(ang), c[1] + r * sin(ang)) })
        }
        if (g.d >= 0) {
            val t = pt(g.d); val s = 3.0
            out.add(listOf(doubleArrayOf(t[0] - s, t[1] - s), doubleArrayOf(t[0] + s, t[1] - s),
                doubleArrayOf(t[0] + s, t[1] + s), doubleArrayOf(t[0] - s, t[1] + s),
                doubleArrayOf(t[0] - s, t[1] - s)))
        }
        return out
    }

    private val BASE = RuneEngine.Set(2, 3, 'a', "any", true, 0.0, true, false, false)
}
