package com.pelvilor.windshield.glass

/**
 * The live readings written over what the faces drew. Each stays null until a
 * value arrives.
 */
class Readings {
    /**
     * Null means no value yet; treat it as absent, not as zero.
     */
    @JvmField var hush: Double? = null
    @JvmField var tone: Double? = null
    @JvmField var kp: Double? = null
    @JvmField var wx: Wx? = null
    @JvmField var sea: Sea? = null
    /**
     * Unlike the readings, units is never null and starts at "c".
     */
    @JvmField var units = "c"
    @JvmField val got = HashMap<String, Long>()

    class Wx(
        @JvmField val baro: Double? = null,
        @JvmField val trend: String? = null,
        @JvmField val windDir: Double? = null,
        @JvmField val windKt: Double? = null,
        @JvmField val tempC: Double? = null,
        @JvmField val cloud: Double? = null,
    )

    class Sea(
        @JvmField val sl: List<Double>,
        @JvmField val i: Int,
        @JvmField val state: String,
    )
}
