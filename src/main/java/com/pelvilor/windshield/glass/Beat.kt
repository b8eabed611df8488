package com.pelvilor.windshield.glass

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// SKELETON: to be filled (issue 6).
class Beat(
    private val net: Net,
    private val clock: () -> Long,
    private val sleep: (Long) -> Unit,
    private val pool: ExecutorService,
    private val main: (Runnable) -> Unit,
    private val reading: (Long) -> Unit,
    private val saver: () -> Boolean,
    private val done: (Readings) -> Unit,
) {
    fun place(loc: Loc?, units: String, shown: Boolean) {}
    fun beat(shown: Boolean) {}
    fun tick(shown: Boolean) {}
    fun nextAt(): Long = Long.MAX_VALUE
    fun appHold(n: Int) {}
    fun stop() {}

    companion object {
        /** A new pool of daemon threads, so asking never keeps the app alive; each caller owns its pool. */
        fun threads(): ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "fcw-beat").apply { isDaemon = true } }
    }
}
