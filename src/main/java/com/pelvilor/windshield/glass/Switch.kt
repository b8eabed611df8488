package com.pelvilor.windshield.glass

import android.content.Context
import kotlin.jvm.JvmStatic

/** The "show the sky on the glass" switch, kept in shared preferences. */
object Switch {
    private const val PREFS = "fcw-native"; private const val ON = "on"
    const val PARITY = true

    /** Whether the switch may be used at all. */
    @JvmStatic fun allowed() = true

    /**
     * Defaults to on when never set, and is always off while allowed() is false.
     */
    @JvmStatic fun on(c: Context): Boolean = allowed() && c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ON, true)

    @JvmStatic fun set(c: Context, v: Boolean) {
        if (!allowed()) return
        // apply() writes in the background; on() sees the new value at once.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ON, v).apply()
    }
}
