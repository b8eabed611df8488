/*
 * Mark is a mutable record whose position, size, label and layout fields are written by callers;
 * id defaults to j, and lead defaults to true.
 */
package com.pelvilor.windshield.glass

class Mark(@JvmField val j: Int, @JvmField val id: Int = j, @JvmField val lead: Boolean = true) {
    @JvmField var on = false
    @JvmField var X = 0.0
    @JvmField var Y = 0.0
    @JvmField var r = 3.0
    @JvmField var word: String? = null
    @JvmField var w = 10.0
    @JvmField var f = 19.0
    @JvmField var far = false
    @JvmField var depth = 0.0
    @JvmField var slot = 0
    @JvmField var ox = 0.0
    @JvmField var oy = 0.0
}
