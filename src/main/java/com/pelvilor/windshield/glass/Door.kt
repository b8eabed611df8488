/*
 * Adapts a Scene to the Stage interface by reading the scene's fields on every call rather than
 * caching them, so window positions, lean, heading, calm and screen metrics reflect the scene at
 * the moment of the call.
 */
package com.pelvilor.windshield.glass

internal class Door(private val sc: Scene) : Stage {

    override fun sphereR(): Double = sc.DR

    override fun windows(): Int = sc.instruments.live.size
    override fun windowX(i: Int): Double = sc.instruments.live[i].x
    override fun windowY(i: Int): Double = sc.instruments.live[i].y

    override fun leanX(): Double = sc.glass.big.tx
    override fun leanY(): Double = sc.glass.big.ty

    // 0 until the glass has shown a heading
    override fun heading(): Double = sc.glass.big.shown ?: 0.0

    override fun calm(): Boolean = sc.glass.calm

    override fun refresh(): Long = sc.vsync
    override fun screenW(): Int = sc.scrW
    override fun screenH(): Int = sc.scrH
    override fun density(): Float = sc.dens

    override fun labelsUp(now: Long): Float = sc.labelAlpha(now)

    /**
     * Writes straight into the scene's you object, so the three values reach whatever reads them
     * next.
     */
    override fun rune(trace: Double, swell: Double, heavy: Double) {
        sc.you.trace = trace
        sc.you.swell = swell
        sc.you.heavy = heavy
    }

    override fun leanMax(): Double = 50.0
}
