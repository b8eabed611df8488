package com.pelvilor.windshield.glass

import java.util.concurrent.ExecutorService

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
        fun threads(): ExecutorService = TODO()
    }
}
