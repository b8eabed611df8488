package com.pelvilor.windshield.glass

import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.JvmStatic

/**
 * The takeoff attempt: the last successful try and the last failure are
 * kept as timestamps, and [due] decides from them when to try again.
 */
object Takeoff {
    private const val TRY = "takeoff-try"
    private const val FAIL = "takeoff-fail"

    const val SEEN_MS = 60_000L

    /** After a failure, wait 15 minutes before trying again. */
    const val RETRY_MS = 15L * 60_000L

    /** After a try, wait 6 hours before the next. */
    const val AGAIN_MS = 6L * 3_600_000L

    const val WAIT_MS = 110_000L

    internal fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("fcw-glass", Context.MODE_PRIVATE)

    @JvmStatic fun lastTry(c: Context) = prefs(c).getLong(TRY, 0L)
    @JvmStatic fun lastFail(c: Context) = prefs(c).getLong(FAIL, 0L)

    @JvmStatic fun took(c: Context, ok: Boolean, now: Long) {
        // Each outcome overwrites only its own timestamp.
        prefs(c).edit().putLong(if (ok) TRY else FAIL, now).apply()
    }

    /** Not aloft, shown, not busy, and outside the retry window. */
    @JvmStatic fun due(aloft: Boolean, shown: Boolean, busy: Boolean, first: Boolean, now: Long, lastTry: Long, lastFail: Long): Boolean {
        if (aloft || !shown || busy) return false
        val sinceFail = now - lastFail
        // Only a failure within the last 15 minutes blocks. A failure time in the future gives a
        // negative value and does not block, and a lastFail of 0 never does.
        if (sinceFail in 0 until RETRY_MS) return false
        // A last try in the future means the clock moved back; try again.
        return first || now - lastTry >= AGAIN_MS || lastTry > now
    }
}
