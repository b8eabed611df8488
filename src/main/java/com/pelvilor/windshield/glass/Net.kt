package com.pelvilor.windshield.glass

import java.io.IOException

/**
 * Network access behind an interface. [get] returns the body of a URL as text.
 */
interface Net {
    /** A refused request, with its HTTP status code. */
    class Refused(val code: Int) : IOException("HTTP $code")
    /**
     * Failure is an IOException, and [Refused] is one, so a single catch covers both.
     */
    @Throws(IOException::class)
    fun get(url: String, ms: Long): String

    /** Counts at [url] for what matches [match], given [openMs] to open and [listenMs] to listen. */
    fun count(url: String, openMs: Long, listenMs: Long, match: String): LongArray?
}
