package com.pelvilor.windshield.glass

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.function.BooleanSupplier
import kotlin.math.max

/**
 * The songs inside the page, keyed "a" and "b": each clip is fetched once, kept,
 * and on the cue handed to the phone's player while the page is in view.
 */
internal class PageSongs(
    private val bytes: (String) -> ByteArray?,
    /** Runs the fetch off the main thread; the answer comes back through [main]. */
    private val pool: Executor,
    /** Hands a task back to the main thread; everything after the fetch happens there. */
    private val main: (Runnable) -> Unit,
    private val later: (Runnable, Long) -> Unit,
    /** Is the page on screen. Nothing plays otherwise. */
    private val inView: () -> Boolean,
    private val out: () -> Out,
) : Jets.Player {
    /** Fetched clips, kept by key; the page's own requests read them off the main thread. */
    private val held: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()
    /**
     * Keys with a fetch in flight, so the same clip is never fetched twice at once.
     */
    private val asking = HashSet<String>()
    private var playing: Out? = null
    /**
     * Generation counter: each fade or stop bumps it, so steps still queued from an older fade see
     * a different number and do nothing.
     */
    private var fade = 0

    override val viewOnly: Boolean get() = true

    override fun fetch(which: String) {
        val path = TUNE[which] ?: return
        // A clip already held is never fetched again; add() is false while that key is still being
        // fetched.
        if (which in held || !asking.add(which)) return
        pool.execute {
            val b = try { bytes("https://origin.example$path") } catch (_: Exception) { null }
            main(Runnable {
                asking.remove(which)
                // An empty or failed fetch leaves nothing held, so the next fetch or play tries
                // again.
                if (b != null && b.isNotEmpty()) held[which] = b
            })
        }
    }

    override fun play(which: String): Long {
        if (!inView()) return 0L
        // Not fetched yet: start the fetch and return 0 this time.
        val b = held[which] ?: return 0L.also { fetch(which) }
        // Stops the previous song first, which also cancels its fade.
        stopNow()
        val o = out()
        val ms = try { o.start(b) } catch (e: Exception) {
            Log.w("Windshield", "native glass: the song didn't start", e)
            0L
        }
        // A length of zero or less counts as failure; the player is stopped and nothing is marked
        // as playing.
        if (ms <= 0L) { try { o.stop() } catch (_: Exception) {} ; return 0 }
        playing = o
        return ms
    }

    override fun pause() = stopNow()

    /** Fades the playing song out over [ms], in 30 steps. */
    override fun quiet(ms: Long) {
        val o = playing ?: return
        val mine = ++fade
        // E.g. ms = 3000 gives a step every 100 ms, each lowering volume by 1/30, reaching 0 on
        // the 30th. Integer division: under 30 ms, every step runs at once.
        val steps = 30; val stepMs = ms / steps
        for (i in 1..steps) later(Runnable {
            if (fade == mine && playing === o)
                try { o.volume(max(0f, 1f - i.toFloat() / steps)) } catch (_: Exception) {}
        }, i * stepMs)
    }

    private fun stopNow() {
        fade++
        val c = playing; playing = null
        try { c?.stop() } catch (_: Exception) {}
    }

    fun holds(which: String) = which in held
    /** A held clip's bytes, for the page's own request of it. */
    fun clip(which: String) = held[which]

    /** The platform's player. */
    internal interface Out {
        @Throws(IOException::class)
        fun start(file: ByteArray): Long
        fun stop()
        fun volume(v: Float)
    }

    companion object {
        /** Largest clip accepted, in bytes. */
        const val MAX = 16 * 1024 * 1024
        /** The two clips the page plays: which key, which file. */
        @JvmField
        val TUNE = mapOf("a" to "/preflight/song.mp3?v=1", "b" to "/preflight/after.mp3?v=1")
        /**
         * Used for both the connect and the read timeout, in ms.
         */
        const val ASK_MS = 60_000

        @JvmStatic fun make(c: Context,
                            inView: BooleanSupplier): PageSongs {
            val main = Handler(Looper.getMainLooper())
            return PageSongs(
                { url ->
                    get(url, "Windshield/1.4 (+https://origin.example)")
                },
                Beat.threads(), { main.post(it) },
                { r, ms -> main.postDelayed(r, ms) },
                { inView.asBoolean },
                { MediaOut(c.applicationContext) },
            )
        }

        private fun get(url: String, agent: String): ByteArray? {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = ASK_MS; c.readTimeout = ASK_MS
                c.instanceFollowRedirects = true
                c.setRequestProperty("User-Agent", agent)
                val code = c.responseCode
                // Only a 2xx answer, after any redirects, yields bytes.
                if (code !in 200..299) return null
                return c.inputStream.use { s ->
                    val b = ByteArrayOutputStream(); val buf = ByteArray(65536)
                    while (true) {
                        val r = s.read(buf); if (r < 0) break; b.write(buf, 0, r)
                        // Checked after each write, so a clip of exactly MAX bytes is still kept.
                        if (b.size() > MAX) return null
                    }
                    b.toByteArray()
                }
            } catch (e: Exception) { return null } finally { c.disconnect() }
        }
    }
}
