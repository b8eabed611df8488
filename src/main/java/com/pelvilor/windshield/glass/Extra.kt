package com.pelvilor.windshield.glass

import android.graphics.Canvas

/**
 * Something extra drawn on the glass, fed sensor readings and told when it is shown.
 */
interface Extra {
    fun close()

    fun draw(c: Canvas, stage: Stage, now: Long, phone: Boolean, over: Boolean)

    fun every(now: Long): Long

    /**
     * Defaults to false. Extras that fade in or out override it.
     */
    fun fading(now: Long): Boolean = false

    fun moving(now: Long): Boolean

    fun sensed(lin: FloatArray?, gyro: DoubleArray?)

    fun shown(on: Boolean)
}
