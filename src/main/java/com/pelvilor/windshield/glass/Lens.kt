/*
 * Lens switches a camera preview between a mirror mode (MIR, front camera) and an AR mode (rear
 * camera). User presses, visibility changes and device tilt drive it, and all three end in go,
 * stop or off. The cam.open and cam.close calls pair with the on flag. The clock timestamps
 * shownAt, offAt and msgAt feed glassA, msgA and moving, which an animation loop can poll.
 */
package com.pelvilor.windshield.glass

import kotlin.math.abs
import kotlin.math.cos

class Lens(
    private val cam: Cam,
    private val awake: (Boolean) -> Unit,
    private val ok: () -> Boolean,
    private val clock: () -> Long,
) {
    interface Cam { fun open(rear: Boolean); fun close() }

    companion object {
        const val MIR = "mir"; const val AR = "ar"
        const val GLASS_MS = 4000L
        const val MSG_MS = 3500L
        const val MSG_FADE = 1100L
        const val POSE_MS = 1200L
        // Thresholds on |z| of the screen normal: above FLAT lies flat, below UP stands up
        const val FLAT = 0.866
        const val UP = 0.707
        const val ASK = "Open the Glass app once and allow the camera."
    }

    @JvmField var mode: String? = null      // last user intent: MIR, AR or null
    @JvmField var on = false                // mirror actually lit
    @JvmField var rear = false
    @JvmField var hiding = false
    private var offAt = 0L
    private var shownAt = 0L

    @JvmField var msg: String? = null
    private var msgAt = 0L

    private var band: String? = null
    private var want: String? = null
    private var since = 0L

    /**
     * Pressing the active mode turns it off, and pressing the other mode switches to it.
     */
    fun press(m: String) { if (mode == m) stop() else go(m) }

    fun go(m: String) {
        // When ok() fails, mode and the camera are left untouched and only the ASK message is set.
        if (!ok()) { say(ASK); return }
        hiding = false
        mode = m
        awake(true)
        start()
    }

    fun stop() {
        mode = null
        awake(false)
        off()
    }

    fun live(alive: Boolean) {
        if (alive) { hiding = false; if (mode != null) start() }
        else { hiding = true; off() }
    }

    private fun start() {
        if (hiding || mode == null) return
        // The camera is closed before it is reopened, so switching from front to rear never holds
        // two opens.
        off()
        mirrorOn(mode == AR)
    }

    private fun off() { if (on) mirrorOff() }

    private fun mirrorOn(r: Boolean) {
        on = true; rear = r; shownAt = 0; offAt = 0
        cam.open(r)
    }

    private fun mirrorOff() {
        on = false
        cam.close()
        // offAt is set only if a frame was seen, so a glass that never appeared gets no fade-out.
        offAt = if (shownAt != 0L) clock() else 0
        shownAt = 0
    }

    // Called per camera frame; marks when the first one arrived.
    fun frame() {
        if (on && shownAt == 0L) shownAt = clock()
    }

    // The camera delivered nothing: drop the mode and tell the user.
    fun failed() {
        if (!on) return
        val r = rear
        mirrorOff()
        // When hidden, mode is kept, so live(true) would retry the same mode.
        if (mode != null && !hiding) { mode = null; awake(false) }
        say("No camera came through, so no ${if (r) "AR" else "mirror"} this time.")
    }

    fun say(t: String) { msg = t; msgAt = clock() }

    fun pose(beta: Double, gamma: Double, now: Long) {
        // flat is |z| of the screen normal, for example beta 20 and gamma 0 gives 0.94 (flat), and
        // beta 60 gives 0.5 (up); values between keep the current candidate.
        val flat = abs(cos(beta * RAD) * cos(gamma * RAD))
        val s = when { flat > FLAT -> "flat"; flat < UP -> "up"; else -> want }
        // A new candidate restarts the hold timer and cannot settle on the same call.
        if (s != want) { want = s; since = now; return }
        settle(now)
    }

    // A pose only counts once it has been held for POSE_MS.
    fun settle(now: Long) {
        val s = want ?: return
        if (s == band || now - since < POSE_MS) return
        val first = band
        band = s
        // The first settled band only records the pose, so the initial tilt never switches mode.
        if (first == null || mode == null || hiding) return
        val target = if (s == "flat") MIR else AR
        if (target != mode) go(target)
    }

    /**
     * Returns the time the pending pose will settle, or 0 when nothing is pending.
     */
    fun due(): Long = if (want != null && want != band) since + POSE_MS else 0

    fun glassA(now: Long): Float {
        // Fades in by eased fraction of GLASS_MS since the first frame.
        if (on && shownAt != 0L) return Picture.ease((now - shownAt) / GLASS_MS.toDouble()).toFloat()
        val a = offAt; if (on || a == 0L) return 0f
        val t = (now - a) / GLASS_MS.toDouble()
        // Clearing offAt ends the fade-out and makes moving() drop that case.
        if (t >= 1.0) { offAt = 0; return 0f }
        return 1f - Picture.ease(t).toFloat()
    }

    fun msgA(now: Long): Float {
        if (msg == null) return 0f
        val t = now - msgAt
        if (t >= MSG_MS + MSG_FADE) { msg = null; return 0f }
        // Eases in over MSG_FADE, holds until MSG_MS, then fades out, so t=4000 gives fraction
        // (4000-3500)/1100≈0.45 of fade-out, and the message vanishes at 4600 ms.
        return if (t < MSG_MS) Picture.ease(t / MSG_FADE.toDouble()).toFloat()
        else 1f - Picture.ease((t - MSG_MS) / MSG_FADE.toDouble()).toFloat()
    }

    /**
     * True while any alpha from glassA or msgA can still change.
     */
    fun moving(now: Long): Boolean =
        (on && shownAt != 0L && now - shownAt < GLASS_MS) ||
            (!on && offAt != 0L) || msg != null
}
