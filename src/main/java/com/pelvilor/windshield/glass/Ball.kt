/*
 * Mutable state; numeric fields start at zero, and shown starts null.
 */
package com.pelvilor.windshield.glass

class Ball {
    var qh = 0.0
    var qx = 0.0
    var qy = 0.0
    var vx = 0.0
    var vy = 0.0
    var vel = 0.0

    var shown: Double? = null
    var tx = 0.0
    var ty = 0.0
}
