package com.pelvilor.windshield.glass

/**
 * A glyph and its strokes; [r] and [d] are -1 until set.
 */
class Rune internal constructor(
    @JvmField val g: Char,
    @JvmField val s: MutableList<IntArray>,
    @JvmField var r: Int = -1, @JvmField var d: Int = -1,
)
