package com.pelvilor.windshield.glass

/** A named segment starting at [from]; its width [w] is filled in later. */
class Seg(@JvmField val k: Int, @JvmField val name: String, @JvmField val from: Double) {
    /**
     * Zero until filled in.
     */
    @JvmField var w = 0.0
}
