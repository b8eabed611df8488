package com.pelvilor.windshield.glass

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

// Jets: while a flight is open, asks the service for the current jets level. When the two
// newest readings both stand at 5, song "a" plays, and it repeats while the level is still a
// fresh 5. Once the level drops below 5, song "b" plays once.

class Jets(
    private val net: Net,
    private val clock: () -> Long,
    private val pool: ExecutorService,
    private val main: (Runnable) -> Unit,
    private val hold: (Int) -> Unit,
    private val player: Player?,
    private val told: () -> Unit = {},
    private val log: Log? = null
) {

    // The audio side. With viewOnly set, the song follows whether the view is shown.
    interface Player {
        val viewOnly: Boolean get() = false
        fun fetch(which: String) {}                  // get a sound ready before it plays
        // Start a sound now. Returns its length in ms, or 0 or less if it could not start.
        fun play(which: String): Long
        // Fade the sound out over ms.
        fun quiet(ms: Long) {}
        fun pause()
    }

    // which: 1 = song "a", 2 = song "b".
    interface Log {
        fun played(which: Int, start: Long)
        fun ended(at: Long)
    }

    // One jets reading: its level (1..5) and the time it stands for.
    class Sample(@JvmField val asOf: Long, @JvmField val level: Double)

    // =============== Tunables ===============
    companion object {
        const val ASK_MS = 20_000L           // timeout of one request
        const val JETS_EVERY = 300_000L      // ask rhythm; 5 minutes
        const val HOT_EVERY = 60_000L        // wake-up rhythm after a 5, or while "b" is owed
        const val PATH = "/api/preflight?part=jets"
        // Two 5s further apart than this do not count as one held level.
        const val JETS_GAP = 4_500_000L
        const val JETS_FRESH = 2_700_000L    // older than 45 min is a guess not a reading
        const val CHECK_AT = 30_000L         // ask again this far before song "a" ends
        const val MIN_GAP = 50_000L          // never ask closer together than this
        const val QUIET_MS = 3_000L          // a stopped song fades out over this long

        // Reads the service's answer; null unless it carries a level in 1..5 and a time.
        fun parse(body: String): Sample? = try {
            val o = JSONObject(body)
            val level = o.optDouble("level", Double.NaN)
            val at = Chain.iso(o.optString("as_of", ""))
            // A missing or non-numeric level reads as NaN, which fails both bounds.
            if (level >= 1.0 && level <= 5.0 && at != null) Sample(at, level) else null
        } catch (e: Exception) { null }
    }

    private var takeoff: Long? = null
    private var songOff = false            // song "a" switched off
    private var afterOff = false           // song "b" switched off
    private var jetsOff = false            // the whole feature switched off
    @JvmField var off = false              // set by musicOff(), cleared at the next take-off

    @JvmField var on = false
    @JvmField var cur = "a"
    private var endAt = 0L
    private var check: Ask? = null
    private var quietAt = 0L               // 0 = not fading out
    private var ending = false             // song "a" ran out and its ask is still out
    private var stopped = false

    @JvmField var owed = false             // "b" is due once the level drops; see songAfter()
    @JvmField var armed = false            // a player was there when this flight took off
    fun songWanted() = !jetsOff && !off && (!songOff || !afterOff)

    @JvmField var askAt = 0L
    @JvmField var asking = false
    @JvmField val seen = ArrayList<Sample>()         // the newest four readings

    private fun age(d: Sample) = clock() - d.asOf

    fun jetsFresh(d: Sample): Boolean {
        val age = age(d)
        // A negative age, a time ahead of the clock, is not fresh either.
        return d.level == 5.0 && age >= 0L && age < JETS_FRESH
    }

    fun jetsLower(d: Sample): Boolean {
        val age = age(d)
        return d.level < 5.0 && age >= 0L && age < JETS_FRESH
    }

    fun jetsHot() = seen.lastOrNull()?.level == 5.0

    // Held needs the two newest stored readings at 5, the newer one fresh, and their times 1 ms to
    // 75 min apart. A zero or negative gap does not count.
    fun jetsHeld() = seen.size >= 2 && seen[seen.lastIndex].let { s ->
        val q = seen[seen.lastIndex - 1]
        s.level == 5.0 && q.level == 5.0 && jetsFresh(s) &&
        (s.asOf - q.asOf).let { it in 1..JETS_GAP }
    }

    private fun jetsSeen(d: Sample) {
        // A reading with the same time as the newest one is not stored again, so polling one
        // unchanged answer twice cannot make a held pair.
        if (seen.lastOrNull()?.asOf != d.asOf) {
            seen.add(d)
            while (seen.size > 4) seen.removeAt(0)
        }
    }
    private fun open() = takeoff != null

    // Takes the current flight and switches; a new flight arms the song, a closed one quiets it.
    fun record(flight: Long?, jetsOff: Boolean, songOff: Boolean, afterOff: Boolean) {
        // The switches are stored before the take-off check so songArm() sees the new ones.
        this.jetsOff = jetsOff; this.songOff = songOff; this.afterOff = afterOff
        if (flight != takeoff) {
            val was = takeoff; takeoff = flight
            when {
                flight != null -> songArm()
                was != null -> songQuiet()
            }
        }
        told()
    }

    // Arm once per take-off and get song "a" ready.
    private fun songArm() {
        // A new take-off clears musicOff(), drops any early ask left from the last flight and arms
        // anew.
        off = false; check = null
        owed = false; armed = false
        if (songWanted()) {
            armed = player != null
            if (armed) player!!.fetch("a")
        }
    }

    // ================= Asking =================
    private class Ask {
        var sample: Sample? = null
        var done = false
        var then: ((Sample?) -> Unit)? = null   // one listener, called once
    }

    // Fetches a reading on the pool; the answer is handed over on the main thread.
    private fun flightJets(then: (Sample?) -> Unit): Ask {
        val a = Ask(); a.then = then
        try {
            pool.execute {
                val got = try { parse(net.get("https://preflight.example$PATH", ASK_MS)) } catch (e: Exception) { null }
                main(Runnable {
                    // seen and the ask are only touched inside main(); the pool thread only
                    // fetches and parses.
                    if (got != null) jetsSeen(got)
                    a.done = true; a.sample = got
                    val next = a.then            // whoever is holding the ask listens once
                    a.then = null
                    // Once stopped, the reading is still stored but no listener runs.
                    if (!stopped && next != null) next(got)
                })
            }
        } catch (e: RejectedExecutionException) {
            main(Runnable {
                a.done = true
                val next = a.then
                a.then = null
                next?.invoke(null)
            })
        }
        return a
    }

    // Runs f with the ask's answer now if it is already in, else once it arrives.
    private fun whenIn(a: Ask, f: (Sample?) -> Unit) {
        // This replaces the listener the ask was made with; an ask keeps one listener only.
        if (a.done) f(a.sample) else a.then = f
    }

    // Asks for a new reading unless the last ask is too recent: about every 5 minutes,
    // or after MIN_GAP once a 5 was seen or while "b" is owed.
    fun jetsCheck() {
        if (stopped || !open() || !armed || on || !songWanted() || asking) return
        val now = clock()
        // && binds tighter than ||. The ask is skipped when the level is cold, nothing is owed and
        // under 295 s have passed since the last ask, or when under MIN_GAP have passed in any
        // state. The 5 s slack lets a tick that lands slightly early still ask.
        if (!jetsHot() && !owed && now - askAt < JETS_EVERY - 5_000L || now - askAt < MIN_GAP) return
        askAt = now; asking = true
        // Paired with hold(-1) when the answer comes in, or at stop() while it is still out.
        hold(1)
        flightJets { d ->
            asking = false; hold(-1)
            songMaybe(d)
            told()
        }
    }

    // ================= The song =================
    // After a reading: start "a" while the 5 holds (and owe "b" from then on), or play the
    // owed "b" once the level has dropped.
    private fun songMaybe(d: Sample?) {
        if (!open() || on || !armed || !songWanted()) return
        // "b" is owed as soon as the 5 holds, even with song "a" switched off, so "b" can still
        // play after the drop.
        if (jetsHeld()) { owed = true; player?.fetch("b"); if (!songOff) songPlay("a"); return }
        // A failed ask (null) or a stale reading changes nothing.
        if (d != null && jetsLower(d)) songAfter()
    }

    // Plays the owed "b", once.
    private fun songAfter() {
        if (!owed) return
        // owed is cleared before the checks, so a "b" blocked by afterOff or a landed flight is
        // dropped, not kept.
        owed = false
        if (!open() || on || !armed || !songWanted() || afterOff) return
        songPlay("b")
    }

    private fun songPlay(w: String) {
        val play = player ?: return
        val len = play.play(w)
        // A "b" that will not start is owed again and retried at the HOT_EVERY rhythm. An "a"
        // waits for the next held reading.
        if (len <= 0) { if (w == "b") owed = true; told(); return }   // could not start: try again later
        cur = w; on = true; check = null
        quietAt = 0; ending = false; endAt = clock() + len
        log?.played(if (w == "b") 2 else 1, clock())
    }

    // Stops the song: clears the flags, pauses the player if asked, and logs the end.
    private fun songEnd(pause: Boolean) {
        val was = on
        on = false; check = null; quietAt = 0; ending = false
        if (pause && was) player?.pause()
        if (was) log?.ended(clock())
        told()
    }
    // The fade starts once; later calls do not push quietAt back. tick() ends the song with a
    // pause when quietAt passes.
    fun songQuiet() { if (!on) songEnd(false) else { if (quietAt == 0L) { quietAt = clock() + QUIET_MS; player?.quiet(QUIET_MS) }; told() } }

    fun musicOff() { off = true; songQuiet() }

    // ================= Wall clock =================
    fun tick() {
        if (stopped) return
        val now = clock()
        if (on) {
            if (quietAt != 0L && now >= quietAt) { songEnd(true); return }
            // The ask goes out once, under 30 s before "a" ends, so its answer is usually in by
            // the time ended() runs.
            if (cur == "a" && check == null && !ending && endAt - now < CHECK_AT)
                check = flightJets { told() }   // the answer is read when "a" ends
            // !ending keeps ended() from running again while its ask is out.
            if (now >= endAt && !ending) ended()
            return
        }
        jetsCheck()
    }

    // Song "a" ran out: play it again if the newest reading is still a fresh 5, else stop,
    // and play "b" if the level has dropped.
    private fun ended() {
        if (cur == "b") { songEnd(false); return }
        // Reuses the early ask if one went out, else asks now.
        val ask = check ?: flightJets { told() }
        check = null; ending = true
        whenIn(ask) { d ->
            ending = false
            if (!on) return@whenIn                // stopped while waiting
            if (!open() || !songWanted()) { songEnd(false); return@whenIn }   // switched off, or landed, while waiting
            // One fresh 5 in the newest answer is enough to repeat. A failed ask ends the song.
            if (d != null && jetsFresh(d) && !songOff) {
                // play() is called directly, not songPlay(), so cur and on stay as they are and no
                // second played() is logged.
                val len = player!!.play("a")
                if (len <= 0) { songEnd(false); return@whenIn }
                endAt = clock() + len
                told(); return@whenIn
            }
            songEnd(false)
            if (d != null && jetsLower(d)) songAfter()
            told()
        }
    }

    // When tick() is next needed.
    fun nextAt(): Long {
        if (stopped) return Long.MAX_VALUE
        if (on) {
            var n = endAt
            if (quietAt != 0L) n = minOf(n, quietAt)
            if (cur == "a" && check == null && !ending) n = minOf(n, endAt - CHECK_AT)   // wake for the ask, not just the end
            if (ending) n = Long.MAX_VALUE        // an ask is out: its answer moves things on
            return n
        }
        // Example: cold, with askAt 1,000,000, the next tick is at 1,295,000; hot or owed, it is
        // at 1,060,000.
        return if (open() && armed && songWanted() && !asking) askAt + (if (jetsHot() || owed) HOT_EVERY else JETS_EVERY - 5_000L) else Long.MAX_VALUE
    }

    // With a viewOnly player: hiding the view stops the song (owing "b" again if it was
    // playing), showing it lets the song start again.
    fun shown(v: Boolean) {
        val play = player ?: return
        if (stopped || !play.viewOnly) return
        if (!v) {
            // An interrupted "b" is owed again; an interrupted "a" is not.
            if (on) { if (cur == "b") owed = true; songEnd(true) }
            return
        }
        // Decides from the newest stored reading without a new ask.
        if (!on && !ending && open() && armed) { songMaybe(seen.lastOrNull()); told() }
    }

    // After shutdownNow(), later asks take the refused-work path and answer null.
    fun stop() { if (on) { val p = player; if (p != null && p.viewOnly) p.pause() }; if (asking) { asking = false; hold(-1) }; stopped = true; pool.shutdownNow() }
}
