/*
 * Holds an entry's fixed attributes plus mutable points and seats; q is 0.5 when w exceeds 40, and
 * ns is (points − 1) / 2.
 */
package com.pelvilor.windshield.glass

class Ig(
    val i: Int, val key: String, val name: String, val kind: Int,
    val shape: Int, val tier: Int, val g: DoubleArray, val w: Double,
) {
    val big = w > 40.0
    val q = if (big) 0.5 else 1.0                 // halved for wide entries
    var pts: Array<DoubleArray>? = null
    val seats = ArrayList<DoubleArray>()
    val ns get() = pts?.let { (it.size - 1) / 2 } ?: 0
}
