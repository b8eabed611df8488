package com.pelvilor.windshield.glass

import android.content.Context

// SKELETON: to be filled (issue 8).
object Flight {
    fun played(c: Context, flight: Long, which: Int, start: Long) { TODO() }
    fun ended(c: Context, flight: Long, at: Long) { TODO() }
    fun seen(c: Context, flight: Long, now: Long) { TODO() }
    fun read(c: Context): String = TODO()
}
