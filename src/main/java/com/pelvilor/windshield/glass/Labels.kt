package com.pelvilor.windshield.glass

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// Labels: names for the sky's marks. Each label goes into one of eight slots around its
// mark (sixteen for labels with a leader line), chosen so that labels cover each other,
// the marks and the fixed boxes as little as possible.

class Labels {
    companion object {
        const val GC = 20  // galactic center
        const val NM = 21  // Milky Way
        const val PN = 22  // galactic plane
        const val NG = 23  // first of the named galaxies
        const val NG_N = 5
        const val DW = 28  // dwarf galaxies
        const val SG = 29  // supergalactic plane
        const val HD = 30  // CMB dipole
        const val AP = 31  // solar apex

        const val IN_MS = 800L
        const val SHOW_MS = 7000L
        const val OUT_MS = 2500L

        private const val PAD = 3.0  // clear space around a label box

        // Horizontal side of each slot: above, below, right, left, then the four corners.
        @JvmField val SX = intArrayOf(0, 0, 1, -1, 1, -1, 1, -1)

        // Leader line from the mark's rim to the nearest point of its label box
        // (start x, start y, end x, end y), or null when none is needed.
        @JvmStatic
        fun lead(m: Mark): FloatArray? {
            if (!m.lead) return null
            // The mark sits at the origin, so clamping 0 into the box's x and y ranges gives the
            // box point nearest it. Example: ox 30, w 20 gives x 18; oy 5, f 10 gives y 0; with r
            // 6 the line runs from (8.5, 0) to (18, 0).
            val x = max(m.ox - m.w / 2 - 2, min(m.ox + m.w / 2 + 2, 0.0))
            val y = max(m.oy - m.f * 0.8 - 1, min(m.oy + m.f * 0.15 + 2, 0.0))
            val len = sqrt(x * x + y * y)
            val rim = m.r + 2.5
            // No line is drawn when the box comes within 3 of the rim.
            if (len - rim <= 3.0) return null
            return floatArrayOf((x / len * rim).toFloat(), (y / len * rim).toFloat(), x.toFloat(), y.toFloat())
        }
    }

    /**
     * The extras fill indices 20..31 only while Sky.PL.size * 2 equals GC; 23..27 are the five
     * galaxies.
     */
    @JvmField val marks = Array(Sky.PL.size * 2 + 12) { n -> when {
        n < Sky.PL.size -> Mark(n)
        n < Sky.PL.size * 2 -> Mark(n - Sky.PL.size, n, false)
        else -> Mark(0, n, false).apply { word = when (n) {
            GC -> "Galactic center"; NM -> "Milky Way"; PN -> "Galactic plane"; DW -> "Dwarf galaxies"; SG -> "Supergalactic plane"; HD -> "CMB dipole"; AP -> "Solar apex"; else -> Galaxy.NGX[n - NG].name } }
    } }

    @JvmField var placed = false     // fit() has placed the labels
    @JvmField var due = false        // a refit was asked for while showing
    // where the view stood at the last fit
    private var fitHeading = 0.0; private var fitTx = 0.0; private var fitTy = 0.0; private var fitTime = 0L

    // True when the view has turned or panned far enough since the last fit, and that fit is over 1.5 s old.
    fun moved(g: Glass, now: Long): Boolean =
        (abs(Glass.diff(g.big.shown ?: 0.0, fitHeading)) > 10.0 || abs(g.big.tx - fitTx) > 0.17 || abs(g.big.ty - fitTy) > 0.17) && now - fitTime > 1500

    // Offset of the label's anchor from its mark for slot k0; slots 8..15 sit farther out.
    private fun anchorOffset(m: Mark, k0: Int): DoubleArray {
        // Leader labels sit 10 out (26 for slots 8..15), others 5.8. Example: r 4 with a leader in
        // slot 9 gives gap 30 and diag 21.
        val gap = m.r + if (m.lead) (if (k0 > 7) 16 else 0) + 10.0 else 5.8
        val diag = 0.7 * gap
        val k = k0 % 8
        val above = k == 0 || k == 4 || k == 5
        val beside = k == 2 || k == 3
        val x = SX[k] * ((if (k < 4) gap else diag) + m.w / 2)
        val y = when {
            // Text spans -0.8f to +0.15f around its anchor, so 0.35f sets its middle about level
            // with the mark.
            beside -> m.f * 0.35
            above -> -(if (k == 0) gap else diag)
            else -> m.f * 0.8 + (if (k == 1) gap else diag)
        }
        return doubleArrayOf(x, y)
    }

    // The label's box in slot k, padded: left, top, right, bottom.
    private fun box(m: Mark, k: Int): DoubleArray {
        val o = anchorOffset(m, k)
        return doubleArrayOf(m.X + o[0] - m.w / 2 - PAD, m.Y + o[1] - m.f * 0.8 - PAD,
            m.X + o[0] + m.w / 2 + PAD, m.Y + o[1] + m.f * 0.15 + PAD)
    }

    // Overlapping area of two boxes.
    private fun over(a: DoubleArray, b: DoubleArray): Double {
        val w = min(a[2], b[2]) - max(a[0], b[0]); val h = min(a[3], b[3]) - max(a[1], b[1])
        return if (w > 0 && h > 0) w * h else .0
    }

    fun fit(fixed: List<DoubleArray>, g: Glass, showing: Boolean, force: Boolean, now: Long) {
        // While showing, an unforced fit only sets due and keeps existing places so labels do not
        // jump, but a first fit still runs.
        if (!force && showing) { due = true; if (placed) return }
        fitHeading = g.big.shown ?: 0.0; fitTx = g.big.tx; fitTy = g.big.ty; fitTime = now

        val active = marks.filter { it.on }
            .sortedBy { if (it.far) 1 else 0 }   // near first

        // Cost of slot k for m: the slot's own rank (the current slot is favoured), leaving
        // the 1000-unit frame, covering fixed boxes, other marks and their labels.
        fun cost(m: Mark, k: Int): Double {
            val b = box(m, k)
            // Slots 0..7 rank 0..14 and slots 8..15 rank 9..23. The current slot gets 5 off, so a
            // label stays unless another slot is clearly better.
            var c = (if (k > 7) (k - 8) * 2 + 9 else k * 2).toDouble() - (if (k == m.slot) 5 else 0)
            // Overhang past the frame, times 4 and the font size.
            c += 4 * (max(0.0, -b[0]) + max(0.0, -b[1]) + max(0.0, b[2] - 1000) + max(0.0, b[3] - 1000)) * m.f
            for (f in fixed) c += over(b, f)
            for (o in active) {
                if (o !== m) {
                    c += 2 * over(b, doubleArrayOf(o.X - o.r - 2, o.Y - o.r - 2, o.X + o.r + 2, o.Y + o.r + 2)) +
                        over(b, box(o, o.slot)) * (if (m.far == o.far) 1.0 else if (m.far) 2.0 else 0.5)
                }
            }
            return c
        }

        // Four greedy passes: each mark moves to its cheapest slot given the others.
        for (pass in 0 until 4) for (m in active) {
            var best = m.slot; var bc = cost(m, m.slot)
            for (k in 0 until if (m.lead) 16 else 8) {
                // A new slot must win by more than 0.01, so ties keep the earlier slot.
                val c = cost(m, k); if (c < bc - .01) { bc = c; best = k }
            }
            m.slot = best
        }
        // Offsets are written only after all passes; cost() reads X, Y and slot, never ox or oy.
        for (m in active) { val o = anchorOffset(m, m.slot); m.ox = o[0]; m.oy = o[1] }
        placed = true; due = false
    }
}
