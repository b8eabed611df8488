/*
 * Immutable holder for four double values, all fixed at construction.
 */
package com.pelvilor.windshield.glass

class BallK(
    val w: Double, val z: Double,
    val tf: Double, val sh: Double,
)
