package com.pelvilor.windshield.glass

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

// Beat: asks the preflight service for the live readings behind the instruments ring, each
// source on its own period. Asks run on the pool; their answers are handed over on the main
// thread, where all of Beat's state lives, and every answer hands `done` the latest of all.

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
    // One source: how often it is asked, when it is next due, and whether an ask is out.
    private class Src(val id: String, val every: Long) {
        var due = 0L
        var asking = false
    }

    private val srcs = listOf(Src("wx", 15 * MIN), Src("gnd", 20 * MIN), Src("spc", 15 * MIN),
        Src("tone", 15 * MIN), Src("hush", 10 * MIN))
    private val latest = Readings()
    private var loc: Loc? = null
    private var hold = 0
    private var stopped = false

    // Takes the stored place; a new one (or new units) makes wx and gnd due, asked at once if shown.
    fun place(loc: Loc?, units: String, shown: Boolean) {
        if (loc != this.loc || units != latest.units) {
            this.loc = loc; latest.units = units
            for (s in srcs) if (local(s)) s.due = 0L
        }
        tick(shown)
    }

    // On waking (the glass shown again, the display on): ask whatever is due.
    fun beat(shown: Boolean) = tick(shown)

    // The timer: asks every source that is due; nothing while hidden, held or stopped.
    fun tick(shown: Boolean) {
        if (stopped || !shown || hold > 0) return
        val now = clock()
        for (s in srcs) if (ready(s) && now >= s.due) {
            // Battery saver skips chatter's turn rather than listening.
            if (s.id == "hush" && saver()) { s.due = now + s.every; continue }
            ask(s)
        }
    }

    // The earliest due time of a source that can be asked.
    fun nextAt(): Long = if (stopped) Long.MAX_VALUE else srcs.filter(::ready).minOfOrNull { it.due } ?: Long.MAX_VALUE

    // +1 while the app asks the same service itself, -1 when it is done.
    fun appHold(n: Int) { hold += n }

    // After shutdownNow(), answers still out are dropped and no new ask starts.
    fun stop() { stopped = true; pool.shutdownNow() }

    // wx and gnd are read at the place, and need one.
    private fun local(s: Src) = s.id == "wx" || s.id == "gnd"
    private fun ready(s: Src) = !s.asking && (loc != null || !local(s))

    private fun url(s: Src): String = "https://preflight.example$PATH${s.id}" +
        (loc?.takeIf { local(s) }?.let { "&lat=${it.lat}&lon=${it.lon}&units=${latest.units}" } ?: "")

    // Asks on the pool, once more after PAUSE_MS if it fails; the answer lands on the main thread.
    private fun ask(s: Src) {
        val url = url(s)
        s.asking = true
        if (s.id == "hush") reading(LISTEN_MS)
        try {
            pool.execute {
                val got = fetch(s, url) ?: try {
                    sleep(PAUSE_MS)
                    if (s.id == "hush") main(Runnable { reading(LISTEN_MS) })
                    fetch(s, url)
                } catch (e: InterruptedException) { return@execute }   // stopped while pausing
                main(Runnable { land(s, url, got) })
            }
        } catch (e: RejectedExecutionException) { s.asking = false }
    }

    // One try: the answer as a change to the readings, or null for a failed or unreadable one.
    private fun fetch(s: Src, url: String): ((Readings) -> Unit)? = try {
        if (s.id == "hush") {
            val c = net.count(HUSH_URL, OPEN_MS, LISTEN_MS, HUSH_MATCH)
            // Matching messages per second of what was listened.
            if (c != null && c[1] > 0) { r -> r.hush = c[0] * 1000.0 / c[1] } else null
        } else parse(s.id, JSONObject(net.get(url, ASK_MS)))
    } catch (e: Exception) { null }

    private fun land(s: Src, url: String, got: ((Readings) -> Unit)?) {
        s.asking = false
        // An answer for a place since left is dropped; the new place's ask is still due.
        if (stopped || url != url(s)) return
        // A failed ask keeps the old values and waits a shorter turn; done still hands them over,
        // so the host books the next check.
        if (got == null) s.due = clock() + RETRY_EVERY
        else { s.due = clock() + s.every; got(latest); latest.got[s.id] = clock() }
        done(Readings().also {
            it.wx = latest.wx; it.sea = latest.sea; it.kp = latest.kp; it.tone = latest.tone
            it.hush = latest.hush; it.units = latest.units; it.got.putAll(latest.got)
        })
    }

    companion object {
        const val MIN = 60_000L
        const val PATH = "/api/preflight?part="
        const val HUSH_URL = "wss://preflight.example/api/preflight?part=hush"
        const val HUSH_MATCH = "\"post\""   // the chatter messages counted
        const val ASK_MS = Jets.ASK_MS       // timeout of one request
        const val OPEN_MS = 10_000L         // time to open the chatter stream
        const val LISTEN_MS = 10_000L       // the chatter listen window
        const val PAUSE_MS = 5_000L         // before the one retry
        const val RETRY_EVERY = 5 * MIN     // the shorter turn after a failed ask

        /** A new pool of daemon threads, so asking never keeps the app alive; each caller owns its pool. */
        fun threads(): ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "fcw-beat").apply { isDaemon = true } }

        // A finite number, else null.
        private fun num(o: JSONObject, k: String): Double? = (o.opt(k) as? Number)?.toDouble()?.takeIf { it.isFinite() }

        // Reads one source's answer; a missing or malformed field leaves its value null.
        private fun parse(id: String, o: JSONObject): (Readings) -> Unit = when (id) {
            "wx" -> Readings.Wx(num(o, "baro"), o.optString("trend").takeIf { it in listOf("rising", "falling", "steady") },
                num(o, "wind_dir"), num(o, "wind_kt"), num(o, "temp_c"), num(o, "cloud")).let { { r -> r.wx = it } }
            "gnd" -> try {
                val a = o.getJSONArray("sl")
                Readings.Sea(List(a.length()) { a.getDouble(it) }, o.getInt("i"), o.optString("state"))
            } catch (e: Exception) { null }.let { { r -> r.sea = it } }
            "spc" -> num(o, "kp")?.takeIf { it in 0.0..9.0 }.let { { r -> r.kp = it } }
            else -> num(o, "tone").let { { r -> r.tone = it } }
        }
    }
}
