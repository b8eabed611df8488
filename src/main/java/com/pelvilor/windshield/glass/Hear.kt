/*
 * Turns each block of unsigned 8-bit sound into four band levels in dB, using a windowed radix-2
 * FFT in decibels. It then turns a stream of those levels into four 0..1 drive values and a beat
 * flag in step. The two halves share no state: only decibels uses the cached FFT buffers, while
 * step keeps a floor, a smoothed level, a short raw history and a decaying ring for each band.
 * Call step once per block with the four dB values and the seconds since the last call. Calling
 * reset makes the next step reseed from its input.
 */
package com.pelvilor.windshield.glass

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// An FFT of the sound is split into four bands; the log energy per band is what it
// hears. Events are detected as a rise above the recent average of the same band,
// never against an absolute level.

class Hear {
    /**
     * FFT length the buffers below were built for; a wave of another size rebuilds them.
     */
    private var size = 0
    private val floor = DoubleArray(4)
    /**
     * step returns this very array, so each call overwrites what the caller already holds.
     */
    @JvmField val out = FloatArray(4)
    /**
     * Starts well in the past so GAP and WAIT cannot hold back the first beat.
     */
    private var beatAt = -9.0
    private var was = 0.0
    private var wasAny = 0.0
    private var held = 0
    private val ring = DoubleArray(4) { 0.0 }
    private val past = Array(4) { DoubleArray(BACK) }
    private var steps = 0
    private var elapsed = 0.0
    private val smoothed = DoubleArray(4)
    private var real = DoubleArray(0)
    private var imag = DoubleArray(0)
    private var win = DoubleArray(0)
    /**
     * floor, smoothed and past are left as they are, because steps = 0 reseeds the first two on
     * the next step and held = 0 hides the stale history.
     */
    fun reset() {
        steps = 0; held = 0; elapsed = 0.0; beatAt = -9.0; was = 0.0; wasAny = 0.0; beat = false
        for (n in 0 until 4) { ring[n] = 0.0; out[n] = 0f }
    }

    @JvmField var beat = false

    fun step(d: DoubleArray, dt: Double): FloatArray {
        // Smoothing weight for a 0.1 s time constant: dt = 0.05 gives a ≈ 0.39.
        val a = 1 - Math.exp(-dt / 0.1)
        elapsed += dt
        beat = false
        if (steps == 0) for (n in 0 until 4) { floor[n] = d[n]; smoothed[n] = d[n] }
        steps++
        var any = 0.0
        for (n in 0 until 4) {
            val smt = smoothed[n] + a * (d[n] - smoothed[n]); smoothed[n] = smt
            // The floor drops at once to the smoothed level but climbs by at most FALL (4 dB) per
            // second.
            floor[n] = Math.min(smt, floor[n] + dt * FALL)
            var sum = 0.0
            for (i in 0 until held) sum += past[n][i]
            // Rise above the mean of up to BACK earlier raw values, less MARGIN: a mean of -30 and
            // d of -23 give atk 5 and pulse 0.5. The current value joins the history only after
            // this loop.
            val atk = if (held > 0) Math.max(0.0, d[n] - sum / held - MARGIN) else 0.0
            val pulse = Math.min(1.0, atk / TOP)
            ring[n] = Math.max(pulse, ring[n] * Math.exp(-dt / RING))
            // Position between the floor and the band's CEIL over a span of at least SPAN_MIN dB:
            // in band 0, a floor of -40 and d of -23 give 17/34 = 0.5.
            val glv = Math.min(1.0, Math.max(0.0, (d[n] - floor[n]) / Math.max(SPAN_MIN, CEIL[n] - floor[n])))
            // At or below QUIET the band outputs 0. Otherwise W weighs the ring against the level:
            // in band 0, ring 0.5 and glv 0.5 give lift(0.8) ≈ 0.76.
            out[n] = if (d[n] <= QUIET) 0f else
                lift(BOOST * (ring[n] * W[n] + (1 - W[n]) * glv)).toFloat()
            if (n == 0) {
                // A beat needs band 0 to cross BEAT upward, not merely stay above it, and 0.22 s
                // since the last beat.
                if (pulse >= BEAT && was < BEAT && elapsed - beatAt > GAP) { beat = true; beatAt = elapsed }
                was = pulse
            } else any = Math.max(any, pulse)
        }
        // Failing that, the loudest of bands 1 to 3 crossing ANY upward marks a beat, but only a
        // second after the last one.
        if (!beat && any >= ANY && wasAny < ANY && elapsed - beatAt > WAIT) { beat = true; beatAt = elapsed }
        wasAny = any
        for (n in 0 until 4) {
            val hist = past[n]
            // The history fills up to BACK entries, then shifts left so the oldest value drops
            // out.
            if (held < BACK) {
                hist[held] = d[n]
            } else {
                for (i in 1 until BACK) hist[i - 1] = hist[i]
                hist[BACK - 1] = d[n]
            }
        }
        if (held < BACK) held++
        return out
    }

    // Energy per band (dB) from an unsigned 8-bit wave whose size is a power of two.
    fun decibels(wave: ByteArray, rate: Int, out: DoubleArray) {
        val n = wave.size
        // Sizes below 64, or not a power of two, give the same -90 dB that an empty band yields
        // below.
        if (n < 64 || n and (n - 1) != 0) {
            for (i in 0 until 4)
                out[i] = -90.0
            return
        }
        if (n != size) {
            size = n
            real = DoubleArray(n); imag = DoubleArray(n); win = DoubleArray(n)
            for (i in 0 until n)
                // Hann window, rebuilt only when the size changes.
                win[i] = 0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))
        }
        for (i in 0 until n) {
            // Unsigned samples centred on 128 map to about -1..1 before windowing.
            real[i] = ((wave[i].toInt() and 0xFF) - 128) / 128.0 * win[i]
            imag[i] = 0.0
        }
        var j = 0
        // Bit-reversal permutation, so that the in-place butterflies below leave the bins in
        // natural order.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit; bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var t = real[i]; real[i] = real[j]; real[j] = t
                t = imag[i]; imag[i] = imag[j]; imag[j] = t
            }
        }
        // Each radix-2 pass doubles the butterfly length. The twiddle factor advances by complex
        // multiplication rather than calling cos and sin for each k.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wre = cos(ang); val wim = sin(ang)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until len / 2) {
                    val ur = real[i + k]; val ui = imag[i + k]
                    val vr = real[i + k + len / 2] * cr - imag[i + k + len / 2] * ci
                    val vi = real[i + k + len / 2] * ci + imag[i + k + len / 2] * cr
                    real[i + k + len / 2] = ur - vr; imag[i + k + len / 2] = ui - vi
                    real[i + k] = ur + vr; imag[i + k] = ui + vi
                    val nr = cr * wre - ci * wim; ci = cr * wim + ci * wre; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
        // The rate is divided by 1000 before taking the bin width, so a rate of 44100000 with n of
        // 1024 gives about 43.07 Hz per bin.
        val binHz = rate / 1000.0 / n
        val norm = n.toDouble() * n.toDouble() / 4.0
        val sums = DoubleArray(4)
        // Skips the DC bin and stops below Nyquist; bins outside EDGE[0]..EDGE[4] count toward no
        // band.
        for (i in 1 until n / 2) {
            val hz = i * binHz
            if (hz < EDGE[0] || hz >= EDGE[4]) continue
            val b = when { hz < EDGE[1] -> 0; hz < EDGE[2] -> 1; hz < EDGE[3] -> 2; else -> 3 }
            sums[b] += (real[i] * real[i] + imag[i] * imag[i]) / norm
        }
        for (b in 0 until 4)
            // The 1e-9 keeps the log finite, so an empty band reads -90 dB.
            out[b] = 10 * Math.log10(sums[b] + 1e-9)
    }

    companion object {
        const val BACK = 6
        @JvmField val EDGE = doubleArrayOf(40.0, 160.0, 630.0, 2500.0, 10000.0)
        @JvmField val CEIL = doubleArrayOf(-6.0, -7.5, -10.0, -14.0)
        const val TOP = 10.0
        @JvmField val W = doubleArrayOf(0.75, 0.5, 0.5, 0.7)
        const val BEAT = 0.3
        const val ANY = 0.5
        const val RING = 0.2
        const val GAP = 0.22
        const val WAIT = 1.0
        const val BOOST = 1.6
        const val FALL = 4.0
        const val MARGIN = 2.0
        const val SPAN_MIN = 12.0
        const val QUIET = -60.0
        // Above the knee the curve rises gently toward 1.
        const val KNEE = 0.6
        /**
         * Identity up to KNEE, then an exponential that joins it with slope 1 and approaches 1:
         * lift(0.8) = 0.6 + 0.4(1 - e^-0.5) ≈ 0.757.
         */
        @JvmStatic fun lift(x: Double): Double =
            if (x <= KNEE) x else KNEE + (1 - KNEE) * (1 - Math.exp(-(x - KNEE) / (1 - KNEE)))
    }
}
