package com.pelvilor.windshield

import android.content.Context

// SKELETON: to be filled (issue 9).
object Runes {
    @JvmStatic fun merge(c: Context): String? = null
}
