package com.pelvilor.windshield.glass

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
class BeatTest {
    /** The preflight service as this test has it answer; a part without an answer is refused. */
    private class Service : Net {
        val answers = mutableMapOf(
            "wx" to """{"baro":1021,"trend":"rising","wind_dir":270,"wind_kt":12,"temp_c":15,"cloud":40,"as_of":"2026-12-16T10:15:00Z"}""",
            "gnd" to """{"sl":[1,2,3,4,5,6,5,4],"i":3,"state":"rising","as_of":"2026-12-16T10:15:00Z"}""",
            "spc" to """{"kp":3.3,"as_of":"2026-12-16T10:15:00Z"}""",
            "tone" to """{"tone":1.2,"as_of":"2026-12-16T10:15:00Z"}""")
        var hush: LongArray? = longArrayOf(50, 10_000)
        val asked = mutableListOf<String>()
        override fun get(url: String, ms: Long): String {
            asked += url
            return answers[url.substringAfter("part=").substringBefore("&")] ?: throw Net.Refused(503)
        }
        override fun count(url: String, openMs: Long, listenMs: Long, match: String): LongArray? { asked += url; return hush }
        fun parts() = asked.map { it.substringAfter("part=").substringBefore("&") }.also { asked.clear() }
    }

    /** Runs each ask at once on the caller's thread; refuses work once shut down. */
    private class Direct : AbstractExecutorService() {
        private var down = false
        override fun execute(r: Runnable) { if (down) throw RejectedExecutionException(); r.run() }
        override fun shutdown() { down = true }
        override fun shutdownNow(): List<Runnable> { down = true; return emptyList() }
        override fun isShutdown() = down
        override fun isTerminated() = down
        override fun awaitTermination(t: Long, u: TimeUnit) = true
    }

    private val net = Service()
    private var now = 1_800_000_000_000L
    private val slept = mutableListOf<Long>()
    private val said = mutableListOf<String>()
    private var saving = false
    private var last: Readings? = null
    private val main = Handler(Looper.getMainLooper())
    private val scene = Scene(null, null).apply { instruments.whole = true }
    private val here = Loc("Here", 51.5, -0.1)

    // Built as NativeGlass builds it; the readings go to the scene on the main thread as there.
    private val beat = Beat(net, { now }, { slept += it }, Direct(), { main.post(it) },
        { said += "reading $it" }, { saving }, { r -> main.post { last = r; scene.readings(r, now) } })

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun texts() = scene.instruments.live.filter { it.live }.associate { it.g.id to it.text }

    @Test fun readingsLightTheRingAndBadAnswersKeepTheOldValues() {
        beat.place(here, "f", true); idle()
        assertEquals(mapOf("baro" to "1021 ↑", "wind" to "12 kt", "temp" to "59°", "tide" to "",
            "kp" to "3.3", "tone" to "+1.2", "hush" to "5/s", "cloud" to "40%"), texts())
        assertEquals("Sea rising", scene.instruments.live.first { it.g.id == "tide" }.lab)
        assertEquals(listOf("reading 10000"), said)
        val got = last!!.got.toMap()
        assertEquals(setOf("wx", "gnd", "spc", "tone", "hush"), got.keys)

        // A malformed answer and a refused one keep what was there; good ones still arrive.
        net.answers["wx"] = "<html>busy</html>"; net.answers.remove("spc"); net.answers["tone"] = """{"tone":-0.5}"""
        now += 30 * 60_000L; beat.tick(true); idle()
        assertEquals("1021 ↑", texts()["baro"]); assertEquals("3.3", texts()["kp"]); assertEquals("-0.5", texts()["tone"])
        assertEquals(got["wx"], last!!.got["wx"]); assertEquals(now, last!!.got["tone"])

        // A missing field leaves only that value null.
        net.answers["wx"] = """{"baro":1000}"""; now += 30 * 60_000L; beat.tick(true); idle()
        assertEquals(1000.0, last!!.wx!!.baro); assertNull(last!!.wx!!.tempC)

        // The jets answer's time is read through Chain.iso.
        assertEquals(1_797_416_100_000L, Jets.parse("""{"level":5,"as_of":"2026-12-16T10:15:00Z"}""")!!.asOf)
        assertEquals(1_797_416_100_000L, Chain.iso("2026-12-16T11:15:00+01:00"))
        assertNull(Jets.parse("""{"level":5,"as_of":"yesterday"}"""))
    }

    @Test fun dueTimesPeriodsAndPlace() {
        beat.tick(true); idle()
        assertEquals(listOf("spc", "tone", "hush"), net.parts())          // no place: no wx, gnd
        beat.place(here, "c", false); idle()
        assertEquals(listOf<String>(), net.parts())                       // hidden asks nothing
        assertEquals(0L, beat.nextAt())                                   // but the new place is due
        val t0 = now
        beat.beat(true); idle()
        assertEquals(listOf("wx", "gnd"), net.parts())
        assertEquals(t0 + 10 * 60_000L, beat.nextAt())                    // hush, the shortest period
        now = t0 + 10 * 60_000L; beat.tick(true); idle()
        assertEquals(listOf("hush"), net.parts())
        now = t0 + 15 * 60_000L; beat.tick(true); idle()
        assertEquals(listOf("wx", "spc", "tone"), net.parts())
        now = t0 + 16 * 60_000L; beat.tick(true); idle()
        assertEquals(listOf<String>(), net.parts())
        beat.place(Loc("There", 10.0, 20.0), "c", true); idle()
        assertEquals(listOf("https://preflight.example/api/preflight?part=wx&lat=10.0&lon=20.0&units=c",
            "https://preflight.example/api/preflight?part=gnd&lat=10.0&lon=20.0&units=c"), net.asked)
        beat.stop(); now += 60 * 60_000L; beat.tick(true)
        assertEquals(Long.MAX_VALUE, beat.nextAt())
    }

    @Test fun retryHoldAndSaver() {
        // A failed ask is tried once more after a pause, then waits a shorter turn than its period;
        // the host still gets the readings it has, so it books that turn.
        val tone = net.answers.remove("tone")!!
        net.answers.remove("spc"); saving = true
        beat.tick(true); idle()
        assertEquals(listOf("spc", "spc", "tone", "tone"), net.parts())   // hush skipped on saver
        assertEquals(listOf(Beat.PAUSE_MS, Beat.PAUSE_MS), slept)
        assertEquals(setOf<String>(), last!!.got.keys)
        assertEquals(listOf<String>(), said)
        assertEquals(now + Beat.RETRY_EVERY, beat.nextAt())
        net.answers["tone"] = tone

        // While the app holds the network no ask starts.
        saving = false; now += Beat.RETRY_EVERY + 10 * 60_000L
        beat.appHold(1); beat.tick(true); idle()
        assertEquals(listOf<String>(), net.parts())
        beat.appHold(-1); beat.tick(true); idle()
        assertEquals(listOf("spc", "spc", "tone", "hush"), net.parts())
        assertEquals(listOf("reading 10000"), said)

        // A failed listen is retried too; one that listened nothing gives no chatter.
        net.hush = longArrayOf(3, 0); now += 60 * 60_000L; said.clear(); slept.clear()
        beat.tick(true); idle()
        assertEquals(listOf("reading 10000", "reading 10000"), said)
        assertEquals(5.0, last!!.hush)
    }

    /** HttpNet's hush count against a WebSocket server on this machine, with a key made for the test. */
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test fun theHushSocketCountsEveryChatterMessage() {
        val keys = File(Files.createTempDirectory("hush").toFile(), "k.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "s",
            "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", "secret").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
        val server = tls.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { s ->
                val inp = s.getInputStream(); val out = s.getOutputStream(); val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) { val b = inp.read(); if (b < 0) return@use; head.append(b.toChar()) }
                if (!head.startsWith("GET / HTTP/1.1")) { out.write("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray()); return@use }
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".toByteArray())
                for (m in listOf("{\"kind\":\"post\"}", "\"post\"", "{\"kind\":\"like\"}"))
                    out.write(byteArrayOf(0x81.toByte(), m.length.toByte()) + m.toByteArray())
                out.write(byteArrayOf(0x88.toByte(), 0)); out.flush()
                inp.read(ByteArray(6))                                        // the client's close
            }
        }
        val was = SSLContext.getDefault(); val names = HttpsURLConnection.getDefaultHostnameVerifier()
        SSLContext.setDefault(tls)
        // The phone's check of the name; the JVM's default refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier { host, s ->
            (s.peerCertificates[0] as X509Certificate).subjectAlternativeNames.any { it[1] == host } }
        try {
            // An address with no path, and a message that begins with the match, as the last counted.
            assertEquals(2L, HttpNet("test").count("wss://127.0.0.1:${server.localPort}", 5_000, 5_000, Beat.HUSH_MATCH)?.get(0))
        } finally { SSLContext.setDefault(was); HttpsURLConnection.setDefaultHostnameVerifier(names); server.close() }
    }
}
