package com.pelvilor.windshield.glass

import java.time.OffsetDateTime

/** Reads the times the preflight service stamps its answers with. */
object Chain {
    /** An ISO-8601 time such as `2026-12-16T10:15:00Z` in epoch ms; null when it can't be read. */
    fun iso(text: String): Long? = try {
        OffsetDateTime.parse(text).toInstant().toEpochMilli()
    } catch (e: Exception) { null }
}
