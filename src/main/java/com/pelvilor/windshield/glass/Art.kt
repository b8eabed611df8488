/*
 * Immutable holder: a list of Op values, two double arrays, two doubles.
 */
package com.pelvilor.windshield.glass

class Art(
    @JvmField val ops: List<Op>,
    @JvmField val up: DoubleArray,
    @JvmField val rt: DoubleArray,
    @JvmField val ext: Double,
    @JvmField val r: Double,
)
