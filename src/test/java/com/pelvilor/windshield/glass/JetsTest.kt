package com.pelvilor.windshield.glass

import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Flight songs by jets level, Music off, songs logged to the flight strip. */
@RunWith(RobolectricTestRunner::class)
class JetsTest {
    private val c = RuntimeEnvironment.getApplication()
    private val t0 = Instant.parse("2026-12-16T10:00:00Z").toEpochMilli()
    private val flight = t0 - 3_600_000
    private val len = 120_000L

    /** Jets as NativeGlass builds it, its Log writing the strip, with the service and the player played by the test. */
    private inner class Rig {
        var now = t0; var level = 5; var asOf = t0
        var asks = 0; var holds = 0; val played = ArrayList<String>(); var quiet = 0L; var paused = 0
        private val main = Handler(Looper.getMainLooper())
        private val net = object : Net {
            override fun get(url: String, ms: Long): String {
                asks++; return "{\"level\":$level,\"as_of\":\"${Instant.ofEpochMilli(asOf)}\"}"
            }
            override fun count(url: String, openMs: Long, listenMs: Long, match: String): LongArray? = null
        }
        private val player = object : Jets.Player {
            override fun play(which: String): Long { played += which; return len }
            override fun quiet(ms: Long) { quiet = ms }
            override fun pause() { paused++ }
        }
        // The asks run here at once; their answers still come back through the main thread.
        private val pool = object : AbstractExecutorService() {
            var down = false
            override fun execute(r: Runnable) = r.run()
            override fun shutdown() { down = true }
            override fun shutdownNow(): List<Runnable> { down = true; return emptyList() }
            override fun isShutdown() = down
            override fun isTerminated() = down
            override fun awaitTermination(t: Long, u: TimeUnit) = true
        }
        val jets = Jets(net, { now }, pool, { main.post(it) }, { holds += it }, player, {}, object : Jets.Log {
            override fun played(which: Int, start: Long) { Flight.played(c, flight, which, start) }
            override fun ended(at: Long) { Flight.ended(c, flight, at) }
        })
        fun fly(jetsOff: Boolean = false, songOff: Boolean = false, afterOff: Boolean = false) =
            jets.record(flight, jetsOff, songOff, afterOff)
        /** The service says [lv] as of [of]; the clock reads [at]; the wallpaper ticks. */
        fun tick(at: Long, lv: Int = level, of: Long = asOf) {
            now = at; level = lv; asOf = of; jets.tick(); shadowOf(Looper.getMainLooper()).idle()
        }
        /** Two fresh 5s a minute apart: the level holds. */
        fun held() { tick(t0, 5, t0 - 60_000); tick(t0 + 60_000, 5, t0 + 60_000) }
    }

    @Test fun aHeldFivePlaysTheFlightSongsAndTheStripLogsThem() {
        val r = Rig(); r.fly()
        r.tick(t0, 5, t0 - 60_000)
        assertEquals(listOf<String>(), r.played)                  // one 5 is not held
        r.tick(t0 + 60_000, 5, t0 + 60_000)
        assertEquals(listOf("a"), r.played)
        r.tick(t0 + 60_000 + len, 3, t0 + 100_000)                // "a" ran out and the level fell
        r.tick(t0 + 60_000 + 2 * len)                             // "b" ran out
        assertEquals(listOf("a", "b"), r.played)
        val strip = JSONObject(Records.Bridge(c).flight())
        assertEquals(flight, strip.getLong("flight"))
        val songs = strip.getJSONArray("songs")
        assertEquals(2, songs.length())
        for ((i, w) in listOf("a", "b").withIndex()) songs.getJSONObject(i).let {
            assertEquals(w, it.getString("song"))
            assertEquals(t0 + 60_000 + i * len, it.getLong("start"))
            assertEquals(t0 + 60_000 + (i + 1) * len, it.getLong("end"))
        }
    }

    @Test fun levelsPickTheSong() {
        assertNull(Jets.parse("{\"level\":6,\"as_of\":\"2026-12-16T10:00:00Z\"}"))
        assertNull(Jets.parse("{\"level\":5}"))
        var r = Rig(); r.fly()
        r.tick(t0, 5, t0 - 60_000); r.tick(t0 + 60_000)            // the same answer twice is not held
        assertEquals(listOf<String>(), r.played)
        r = Rig(); r.fly()
        r.tick(t0, 5, t0 - 3_100_000); r.tick(t0 + 60_000, 5, t0 - 3_000_000)   // nor are 5s over 45 min old
        r.tick(t0 + 120_000, 4, t0 + 120_000)                     // a fall with nothing owed plays nothing
        assertEquals(listOf<String>(), r.played)
        r = Rig(); r.fly(); r.held()
        r.tick(t0 + 60_000 + len, 5, t0 + 100_000)                // still a fresh 5: "a" again, logged once
        assertEquals(listOf("a", "a"), r.played)
        assertEquals(1, JSONObject(Records.Bridge(c).flight()).getJSONArray("songs").length())
    }

    @Test fun musicOffQuietsTheSongUntilTheNextTakeoff() {
        val r = Rig(); r.fly(); r.held()
        r.jets.musicOff()
        assertEquals(Jets.QUIET_MS, r.quiet)
        r.tick(t0 + 60_000 + Jets.QUIET_MS)
        assertEquals(1, r.paused)
        assertEquals(t0 + 60_000 + Jets.QUIET_MS,
            JSONObject(Records.Bridge(c).flight()).getJSONArray("songs").getJSONObject(0).getLong("end"))
        val asks = r.asks
        r.tick(t0 + 3_600_000); assertEquals(asks, r.asks)        // off: no more asks
        r.jets.record(null, false, false, false); r.fly()         // landed, then a new takeoff
        r.tick(t0 + 3_700_000); assertEquals(asks + 1, r.asks)
    }

    @Test fun theSwitchesHoldBackTheirSongs() {
        var r = Rig(); r.fly(jetsOff = true); r.held()
        assertEquals(0, r.asks)
        r = Rig(); r.fly(songOff = true); r.held()                // no "a", but "b" stays owed
        r.tick(t0 + 120_000, 3, t0 + 120_000)
        assertEquals(listOf("b"), r.played)
        r = Rig(); r.fly(afterOff = true); r.held()               // "a", and no "b" after the fall
        r.tick(t0 + 60_000 + len, 3, t0 + 100_000)
        r.tick(t0 + 60_000 + 2 * len, 3, t0 + 100_000)
        assertEquals(listOf("a"), r.played)
    }

    @Test fun stoppingWithAnAskOutGivesItsHoldBack() {
        val r = Rig(); r.fly()
        r.jets.tick()                                             // the answer waits on the main thread
        assertEquals(1, r.holds)
        r.jets.stop(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, r.holds)
    }
}
