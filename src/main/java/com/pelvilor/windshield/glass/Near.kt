package com.pelvilor.windshield.glass

/** A nearby system: its position (ra/dec), its distances (kpc, and from the sun) and two flags. */
internal class Near(
    @JvmField val id: String, @JvmField val name: String,
    @JvmField val ra: Double, @JvmField val dec: Double,
    @JvmField val kpc: Double, @JvmField val sun: Double,
    @JvmField val cand: Boolean, @JvmField val ring: Boolean,
)
