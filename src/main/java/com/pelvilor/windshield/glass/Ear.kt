package com.pelvilor.windshield.glass

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * Listens to what the device is playing through a Visualizer and hands out
 * band levels and beats; stands in with a slow wave when nothing can be heard.
 */
class Ear(private val c: Context, private val changed: Runnable) : Sound {

    /**
     * Times in milliseconds: DEAD is how long without a usable capture counts as not hearing,
     * FIRST and RETRY bound the restart backoff, LOST is the capture gap that resets Hear, STALE
     * is the age after which levels drop to zero, and TELL is the log interval.
     */
    companion object {
        const val DEAD = 2500L
        const val FIRST = 3000L
        const val LOST = 2000L
        const val RETRY = 30000L
        const val STALE = 500L
        const val TELL = 10000L
    }

    private val audioManager = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    private val main = Handler(Looper.getMainLooper())

    private var active = false            // mirrors AudioManager.isMusicActive()
    private var visualizer: Visualizer? = null

    private val hear = Hear()
    private val decibels = DoubleArray(4)
    private val raw = FloatArray(4)
    private val none = FloatArray(4)      // what we hand out when nothing plays
    private val stand = FloatArray(4)     // stand-in while music plays unheard

    private var askedAt = 0L
    private var caps = 0            // captures since the last log line
    private var again = 0           // Visualizer restarts
    private var beatAt = 0L
    private var count = 0
    private var gotAt = 0L
    private var loggedAt = 0L
    private var watching = false
    private var prev = ByteArray(0)     // the last capture, to tell a held Visualizer

    private var failedAt = 0L
    private var wait = FIRST
    private var goodAt = 0L

    private fun hearing(t: Long) = visualizer != null && t - goodAt < DEAD

    // Without a capture to go by, count a beat now and then while music plays.
    override val beats: Int
        get() {
            val t = SystemClock.uptimeMillis()
            if (!hearing(t) && active && t - beatAt > 650L) {
                beatAt = t
                count++
            }
            return count
        }

    private fun look() {
        val was = active
        // An AudioManager that throws is taken as no music.
        active = try {
            audioManager?.isMusicActive == true
        } catch (e: RuntimeException) {
            false
        }
        askedAt = SystemClock.uptimeMillis()
        if (active != was) changed.run()
    }

    override fun playing(): Boolean {
        // Caches the answer for a second; the playback callback refreshes it sooner.
        if (SystemClock.uptimeMillis() - askedAt > 1000L) look()
        return active
    }

    override fun watch(on: Boolean) {
        if (on == watching) return
        watching = on
        try {
            if (on) {
                audioManager?.registerAudioPlaybackCallback(playbackCallback, main)
                look()
            } else {
                audioManager?.unregisterAudioPlaybackCallback(playbackCallback)
                main.removeCallbacks(lookAgain)
                close()
            }
        } catch (e: RuntimeException) {
            Log.w("Windshield", "hypercube: no word of playback", e)
        }
    }

    override fun open() {
        if (visualizer != null) return
        val t = SystemClock.uptimeMillis()
        // After a failure, no new attempt is made until wait has passed; a missing RECORD_AUDIO
        // permission sets wait straight to RETRY.
        if (failedAt != 0L && t - failedAt < wait) return
        if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            failedAt = t
            wait = RETRY
            return
        }

        // Declared outside the try so a half-built Visualizer can be released in the catch.
        var v: Visualizer? = null
        try {
            v = Visualizer(0)
            v.setEnabled(false)
            v.setCaptureSize(Visualizer.getCaptureSizeRange()[1])
            try {
                v.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED)
            } catch (e: RuntimeException) {
                Log.w("Windshield", "hypercube: no normalized scaling", e)
            }
            // The rate is in millihertz and capped at 20000; only the waveform is captured, not
            // the FFT.
            v.setDataCaptureListener(heard, min(Visualizer.getMaxCaptureRate(), 20000), true, false)
            v.setEnabled(true)
            visualizer = v
            failedAt = 0L
            hear.reset()
            prev = ByteArray(0)
            // A fresh start begins the DEAD window now, but an earlier goodAt is kept so a restart
            // does not extend it.
            if (goodAt == 0L) goodAt = t
        } catch (e: RuntimeException) {
            Log.w("Windshield", "hypercube: Visualizer would not start", e)
            v?.release()
            failedAt = t
            // Doubles from FIRST: 3000, 6000, 12000, 24000, then held at 30000.
            wait = min(RETRY, wait * 2)
        }
    }

    private fun drop() {
        val v = visualizer ?: return
        visualizer = null
        try {
            v.setEnabled(false)
            v.release()
        } catch (e: RuntimeException) {
            Log.w("Windshield", "hypercube: Visualizer would not stop", e)
        }
        for (i in 0 until 4) raw[i] = 0f
        prev = ByteArray(0)
    }

    override fun close() {
        drop()
        goodAt = 0L
        failedAt = 0L
        wait = FIRST
    }

    private val lookAgain = Runnable { look() }

    private val playbackCallback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
            // ask now and again a little later, as the playing state can lag the callback
            look()
            main.postDelayed(lookAgain, 400)
            main.postDelayed(lookAgain, 1600)
        }
    }

    private val heard = object : Visualizer.OnDataCaptureListener {
        override fun onWaveFormDataCapture(v: Visualizer?, wave: ByteArray?, sampling: Int) {
            // Ignores captures from a Visualizer that has since been dropped or replaced.
            if (wave == null || wave.size < 64 || v !== visualizer) return

            val now = SystemClock.uptimeMillis()
            var same = wave.size == prev.size
            var hot = false
            for (i in wave.indices) {
                val x = wave[i]
                if (x != wave[0]) hot = true
                if (same && x != prev[i]) same = false
            }
            if (wave.size != prev.size) prev = ByteArray(wave.size)
            System.arraycopy(wave, 0, prev, 0, wave.size)

            val dt = now - gotAt
            gotAt = now
            caps++
            // a flat capture, or one identical to the last, is not sound
            if (hot && !same) {
                // A gap longer than LOST between captures means Hear's history is out of date.
                if (dt > LOST) hear.reset()
                goodAt = now
                wait = FIRST

                hear.decibels(wave, sampling, decibels)
                // The step is the time since the last capture in seconds, clamped to 0.02 to 0.25;
                // for example 50 ms gives 0.05 and 1 s gives 0.25.
                val levels = hear.step(decibels, min(0.25, max(0.02, dt / 1000.0)))
                for (i in 0 until 4) raw[i] = levels[i]

                if (hear.beat) {
                    beatAt = now
                    count++
                }
                return
            }
            for (i in 0 until 4) raw[i] = 0f
            hear.reset()
        }

        override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, rate: Int) {}
    }

    override fun levels(): FloatArray {
        val t = SystemClock.uptimeMillis()
        // restart a Visualizer that has gone quiet while music plays
        if (visualizer != null && active && t - goodAt >= DEAD && t - failedAt >= wait) {
            Log.w("Windshield", "hypercube: nothing heard for ${t - goodAt} ms, starting Visualizer again")
            drop()
            failedAt = 0L
            open()
            again++
            failedAt = t
            wait = min(RETRY, wait * 2)
        }
        if (active && t - loggedAt > TELL) {
            Log.i("Windshield", "hypercube ear: " +
                (if (visualizer == null) "no Visualizer" else if (hearing(t)) "hearing" else "nothing heard, standing in") +
                ", captures " + caps + ", restarts " + again + ", beats " + count +
                ", dB " + decibels.joinToString(" ") { it.toInt().toString() } +
                ", out " + raw.joinToString(" ") { (it * 100).toInt().toString() })
            loggedAt = t
            caps = 0
        }
        // A capture older than STALE gives zeros rather than frozen levels.
        if (hearing(t)) return if (t - gotAt < STALE) raw else none
        if (!active) return none
        // Each band gets a sine between 0.2 and 0.4 with its own divisor, 700 ms for band 0 up to
        // 1480 ms for band 3, so the bands drift apart.
        for (i in 0 until 4) stand[i] = (Math.sin(t / (i * 260.0 + 700.0)) * 0.1 + 0.3).toFloat()
        return stand
    }
}
