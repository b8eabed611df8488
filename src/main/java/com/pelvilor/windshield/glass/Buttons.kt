package com.pelvilor.windshield.glass

import android.graphics.Paint
import android.graphics.RectF

class Buttons {
    class Btn(
        @JvmField val id: String,
        @JvmField val label: String,
    ) {
        @JvmField var text = label
        @JvmField val box = RectF()
        @JvmField var pressed = false
        @JvmField var right = false
        @JvmField var shown = true
        var since = 0L
        var from = Float.NaN
        var to = Float.NaN
    }

    /** Left to right; music sits at the right end and starts hidden. */
    @JvmField
    val row = listOf(
        Btn(RECENTER, "Recenter"), Btn(MIRROR, "Mirror"), Btn(AR, "AR"),
        Btn(MUSIC, "Music off").apply { shown = false; right = true })

    @JvmField var busy = false
    @JvmField var resetAt = 0L

    /**
     * Throws if the id is not in the row.
     */
    fun get(id: String) = row.first { it.id == id }

    /** Lay out the row: left buttons glide toward where they land, right ones are
     *  pinned to the right edge. */
    fun lay(w: Int, dens: Float, p: Paint, now: Long) {
        p.textSize = FONT * dens
        p.letterSpacing = LS
        var l = LEFT * dens
        val top = TOP * dens
        // Right-pinned buttons fill leftward from the right margin.
        var r = w - l
        for (b in row) {
            // Clearing the target makes the button snap into place when shown again, not glide.
            if (!b.shown) { b.box.setEmpty(); b.to = Float.NaN; continue }
            val text = b.text.uppercase()
            // Takes off one letter spacing (LS em): at 11dp and density 2, 0.12 × 22px = 2.64px.
            val width = p.measureText(text) - LS * FONT * dens
            if (b.right) {
                b.box.set(r - width, top, r, top + 46f * dens)
                r -= width + GAP * dens
            } else {
                val x = glide(b, l, now)
                b.box.set(x, top, x + width, top + 46f * dens)
                l += width + GAP * dens
            }
        }
    }

    /** Eases a button from where it is toward [t] over GLIDE ms. */
    private fun glide(b: Btn, t: Float, now: Long): Float {
        // The first placement snaps to the target.
        if (b.to.isNaN()) { b.from = t; b.to = t; return t }
        // A new target mid-glide starts from the current position, so nothing jumps.
        if (t != b.to) { b.from = pos(b, now); b.to = t; b.since = now }
        return pos(b, now)
    }

    private fun pos(b: Btn, now: Long): Float {
        // Clamped, so the button rests on its target once GLIDE ms have passed.
        val f = ((now - b.since).toFloat() / GLIDE).coerceIn(0f, 1f)
        // Smoothstep: f = 0.25 gives 0.156 of the way, f = 0.5 gives half.
        return b.from + (b.to - b.from) * (f * f * (3 - 2 * f))
    }

    /** True while any shown button is still gliding. */
    fun moving(now: Long) = row.any { it.shown && !it.to.isNaN() && it.from != it.to && now - it.since < GLIDE }

    /** The shown button under (x, y), with a 13dp touch margin. */
    fun at(x: Float, y: Float, dens: Float): Btn? {
        val pad = 13f * dens
        return row.firstOrNull {
            // A zero-width box has not been laid out; without this check the margin would catch
            // taps near the corner.
            it.shown && x >= it.box.left - pad && x <= it.box.right + pad &&
            y >= it.box.top - pad && y <= it.box.bottom + pad && it.box.width() > 0
        }
    }

    fun recentering() {
        busy = true
        // Clears any pending restore so an earlier result can't overwrite "Hold still".
        resetAt = 0L
        get(RECENTER).text = "Hold still"
    }

    fun recentered(how: String, now: Long) {
        busy = false
        get(RECENTER).text = if (how == "level") "Level" else "Restarted"
        // E.g. now = 10,000 restores the label at the first settle at or after 14,000.
        resetAt = now + SAID_MS
    }

    /** Restores the recenter label once its result time is up; true if it did. */
    fun settle(now: Long): Boolean {
        // Zero means no restore is pending.
        if (resetAt == 0L || now < resetAt) return false
        resetAt = 0L
        get(RECENTER).text = "Recenter"
        return true
    }

    companion object {
        const val RECENTER = "recenter"
        const val MIRROR = "mirror"
        const val AR = "ar"
        const val MUSIC = "music"

        /** How long the recenter result stays on the button. */
        const val SAID_MS = 4_000L
        const val LEFT = 16f
        const val TOP = 64f
        const val H = 44f
        const val GAP = 26f
        const val LS = 0.12f
        const val UNDER = 5f
        const val FONT = 11f
        const val GLIDE = 450L
    }
}
