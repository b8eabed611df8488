package com.pelvilor.windshield.glass

/** What the scene asks of the surface it is drawn on. */
interface Stage {
    fun sphereR(): Double
    fun density(): Float
    fun screenW(): Int
    fun screenH(): Int
    fun refresh(): Long
    fun heading(): Double
    fun leanX(): Double
    fun leanY(): Double
    fun leanMax(): Double
    /**
     * windowX and windowY take indices 0 until windows().
     */
    fun windows(): Int
    fun windowX(i: Int): Double
    fun windowY(i: Int): Double
    fun labelsUp(now: Long): Float
    fun rune(trace: Double, swell: Double, heavy: Double)
    fun calm(): Boolean

    companion object {
        const val WINDOW_R = 58.0
    }
}
