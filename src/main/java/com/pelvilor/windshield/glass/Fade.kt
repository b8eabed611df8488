package com.pelvilor.windshield.glass

/** A value that eases to its target over time, on the glass's curve ([Picture.ease]). */
class Fade {
    private var from = 0f
    private var to = 0f
    private var t0 = 0L
    private var ms = 0L

    /** Sets [v] at once. */
    fun jump(v: Float) { from = v; to = v; ms = 0L }

    /** Eases from the value shown now to [v] over [ms]; asking for the same target keeps the ease. */
    fun set(v: Float, ms: Long, now: Long) {
        if (v == to) return
        from = value(now); to = v; t0 = now; this.ms = ms
    }

    fun value(now: Long): Float =
        if (ms <= 0L || now - t0 >= ms) to
        else from + (to - from) * Picture.ease((now - t0).toDouble() / ms).toFloat()

    fun moving(now: Long) = ms > 0L && from != to && now - t0 < ms

    /** Finishes at the target. */
    fun end() { from = to; ms = 0L }
}
