package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.Paint

// SKELETON: to be filled (issue 7).
class Galaxy {
    fun reset() {}
    fun draw(c: Canvas, sc: Scene, proj: Proj, R: Double, now: Long, phone: Boolean, labelA: Float, showing: Boolean, word: Paint) {}
    fun planeNear(c: Canvas, proj: Proj, R: Double, youR: Double, labelA: Float, phone: Boolean, word: Paint) {}
    fun igHit(x: Double, y: Double, slop: Double): Ig? = null

    companion object {
        @JvmField val NGX: Array<Ig> = Array(5) { Ig(it, "ng$it", "Galaxy $it", 0, 0, 0, doubleArrayOf(0.0, 0.0, 1.0), 1.0) }
    }
}
