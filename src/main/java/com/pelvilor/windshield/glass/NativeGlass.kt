/*
 * Keeps a Canvas-drawn glass scene on a SurfaceHolder up to date from sensors, touches, battery,
 * Beat readings, Jets song state and the shared-preferences record, all handled on the main
 * looper. Any change calls frames(), which posts one Choreographer callback. frame() then steps
 * the glass, draws, and re-posts only while something moves, slowing to CAL_FRAME_MS steps or to
 * the extra's own pace when only slow movers remain. Timers for beat, jets, lens, sky,
 * calibration, fade and messages are Runnables on the main Handler, and each helper removes its
 * earlier post before re-posting so at most one is pending. init registers the listener, reads
 * every setting and raises ready; destroy undoes all of it.
 */
package com.pelvilor.windshield.glass

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Choreographer
import android.view.SurfaceHolder

import com.pelvilor.windshield.GlassWidget
import com.pelvilor.windshield.Senses

import org.json.JSONObject

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The glass drawn natively onto a [SurfaceHolder] with Canvas: frames run on vsync only while
 * something moves, then stop.
 */
class NativeGlass(
    private val c: Context,
    private val holder: SurfaceHolder,
    visible: Boolean,
    player: Jets.Player,
) : SharedPreferences.OnSharedPreferenceChangeListener, Senses.Sink {
    /** What the glass asks of whoever hosts it. */
    interface Host {
        /**
         * Called with true while the lens or the extra is moving, and false once neither is; see
         * liveSet().
         */
        fun live(on: Boolean)
        /**
         * Asked by takeoffMaybe; the host answers through tookOff, and until then flying blocks
         * another ask.
         */
        fun takeOff()
        fun reading(ms: Long)
        /**
         * Read through Beat's callback; with no host it counts as false.
         */
        fun saver(): Boolean
    }

    companion object {
        /**
         * Delay between frames for slow movers that need no vsync pace; frame() posts calStep with
         * it.
         */
        const val CAL_FRAME_MS = 100L
        const val OWN_PREFS = "fcw-glass"
        const val OWN_SEED = "you-seed"
        const val SKY_MS = 5000L
    }

    /**
     * Null until the host sets it; takeoff, live and reading calls are dropped while it is null.
     */
    @JvmField var host: Host? = null
    private var shown = visible
    private val prefs: SharedPreferences = Records.prefs(c)
    private val scene = Scene(null, null).apply { instruments.whole = true }
    private val main = Handler(Looper.getMainLooper())

    /**
     * Surface size in pixels from size(); while either is 0, draw() and point() do nothing.
     */
    private var w = 0
    private var h = 0

    /** Whether the phone lists a rotation sensor; if the lookup fails, assume it does. */
    private val tiltListed: Boolean = try {
        // A null sensor service gives false; only a RuntimeException falls back to true.
        val sen = c.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        sen != null && (sen.getDefaultSensor(11) != null
                || sen.getDefaultSensor(15) != null)
    } catch (e: RuntimeException) { true }

    /**
     * Its callbacks either post to the main handler or reach the host; a new result r is applied
     * through readings() and the next beat is rescheduled on the main thread.
     */
    private val beat = Beat(
        HttpNet("GlassApp/1.4 (+https://glass.example)"),
        { System.currentTimeMillis() },
        { Thread.sleep(it) },
        Beat.threads(),
        { main.post(it) },
        { ms -> host?.reading(ms) },
        { host?.saver() ?: false },
        { r -> main.post { readings(r); beatLater() } },
    )

    /**
     * Songs are logged against songFlight, so nothing is logged before readJets has seen an open
     * flight; the songsTold callback is ignored until init raises ready.
     */
    private val jets: Jets = Jets(
        HttpNet("GlassApp/1.4 (+https://glass.example)"),
        { System.currentTimeMillis() },
        Beat.threads(),
        { main.post(it) },
        { hold -> beat.appHold(hold) },
        player,
        { songsTold() },
        object : Jets.Log {
            override fun played(which: Int, start: Long) { songFlight?.let {
                Flight.played(c, it, which, start) } }
            override fun ended(at: Long) { songFlight?.let {
                Flight.ended(c, it, at) } }
        },
    )

    /**
     * On failure the lens is told first, so pressed() and frames() see its new state.
     */
    private val camera: Camera = Camera(c, main,
        // A new camera frame: tell the lens and draw it.
        {
            lens.frame()
            draw()
        },
        // The camera failed to start.
        {
            lens.failed()
            pressed()
            frames()
        })

    /**
     * Its live callback records lensLive and tells the host; camera permission is checked at each
     * call, where 0 is PERMISSION_GRANTED.
     */
    private val lens: Lens = Lens(
        camera,
        { on ->
            lensLive = on
            liveSet()
        },
        { c.checkSelfPermission(Manifest.permission.CAMERA) == 0 },
        { System.currentTimeMillis() },
    )

    // Frames run only while something moves.
    private var framing = false
    /**
     * Vsync time in nanoseconds of the last stepped frame; frames() resets it to 0 so the first
     * step gets dt 0.
     */
    private var lastFrame = 0L

    /** Vsync time of the last drawn frame; 0 means none yet. */
    private var lastDrawn = 0L
    /** Least time between drawn frames while only an extra moves; 0 means every vsync. */
    private var gap = 0L

    private val unname = Runnable { frames() }
    /**
     * Lets the lens settle on time alone when no sensor reading comes, then refreshes the buttons,
     * books its next step and frames.
     */
    private val poseRun = Runnable {
        lens.settle(SystemClock.uptimeMillis())
        pressed()
        lensLater()
        frames()
    }
    /** The last screen rotation seen; -1 means none yet. */
    private var lastScreen = -1
    /**
     * Posted 4016 ms after a recenter message, to draw and frame once more after it.
     */
    private val said = Runnable { draw()
        frames() }
    /** One glass frame per vsync while it moves. */
    private val tick = Choreographer.FrameCallback { frame(it) }
    /**
     * Posted by frame() CAL_FRAME_MS ahead for slow movers; calRest is posted by calLater for the
     * calibration's next step.
     */
    private val calStep = Runnable { frames() }
    private val calRest = Runnable { frames() }

    private val fade = Runnable { frames() }
    /** Redraws the sky every 5 seconds while shown and awake. */
    private val skyStep = Runnable {
        // Re-posts itself only while shown and awake; otherwise the chain ends until skyLater
        // starts it again.
        if (shown && awake) { frames()
            skyLater() }
    }
    /** Whether the display is drawing at all. */
    private var awake = true

    /**
     * Runs a beat and books the next one; beatLater does nothing while hidden.
     */
    private val beatRun = Runnable {
        beat.tick(shown)
        beatLater()
    }
    /**
     * Runs due song work and books the next check from jets.nextAt().
     */
    private val jetsRun = Runnable { jets.tick(); jetsLater() }
    /**
     * False during init; songsTold, readTilt and takeoff posting from preference changes check it,
     * so nothing frames or reschedules mid-setup.
     */
    private var ready = false

    /** The record's open flight: a takeoff and no landing. */
    private var aloftAt: Long? = null

    /** Whether any rotation reading has arrived. */
    private var tiltSeen = false

    /** Whether any absolute pose has arrived; until then relative poses steer alone. */
    private var absSeen = false
    /** The last open flight; songs played and ended are logged against it. */
    private var songFlight: Long? = null
    /**
     * True after a successful takeoff; Takeoff.due receives its negation.
     */
    private var asked = false

    /** The lens is live. */
    private var lensLive = false

    /** The extra is moving. */
    private var extraLive = false

    /**
     * Fonts and calm are set before the first reads; ready is raised only after them, so songsTold
     * calls made while reading are ignored.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
        try { Picture.mono = Typeface.createFromAsset(c.assets, "fonts/dm-mono-400.ttf") }
        catch (e: RuntimeException) { Log.w("Windshield", "native glass: no DM Mono", e) }
        try { Picture.cond = Typeface.createFromAsset(c.assets, "fonts/sofia-250.ttf") }
        catch (e: RuntimeException) { Log.w("Windshield", "native glass: no Sofia", e) }
        try { Picture.cond300 = Typeface.createFromAsset(c.assets, "fonts/sofia-300.ttf") }
        catch (e: RuntimeException) { Log.w("Windshield", "native glass: no Sofia at 300", e) }
        // Calm when animations are switched off system-wide.
        scene.glass.calm = try {
            // The scale defaults to 1 when the setting is absent, so only an explicit 0 means
            // calm; any exception leaves calm false.
            Settings.Global.getFloat(c.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        } catch (e: Exception) { false }
        scene.cal.calm = scene.glass.calm
        scene.instruments.calm = scene.glass.calm
        scene.lens = lens
        scene.picture = camera
        readPlace(); readYou(); readJets(); readTilt(true); readBlue()
        ready = true
        pressed()
        jetsLater()
        // Deferred to the main loop so a host assigned right after construction is seen; with no
        // host it does nothing.
        main.post { takeoffMaybe() }
    }

    /**
     * The host sees one combined flag: live while either the lens or the extra is live.
     */
    private fun liveSet() { host?.live(lensLive || extraLive) }

    /** Sets or clears the extra shown on the glass. */
    fun extra(e: Extra?) {
        scene.extra = e
        e?.shown(shown)
        frames()
    }

    fun wake() { main.post { frames() } }

    /** The battery level; the first one known decides the glass's weight. */
    fun battery(level: Double) {
        // Only the first reading (old is null) sets heavy; later levels update level but never
        // weigh again.
        val old = scene.glass.level
        scene.glass.level = level
        if (old == null) scene.glass.heavy = Glass.weight(level)
    }

    /** Asks the host to take off when [Takeoff.due] says it is time. */
    private fun takeoffMaybe() {
        val h = host ?: return
        if (!Takeoff.due(aloftAt != null, shown, flying, !asked,
            System.currentTimeMillis(), Takeoff.lastTry(c), Takeoff.lastFail(c))) return
        // Blocks further asks until tookOff clears it.
        flying = true
        h.takeOff()
    }
    private var flying = false

    fun tookOff(ok: Boolean) {
        // A failure is recorded as well as a success; readJets then picks up any new open flight
        // and seenNow stamps it.
        flying = false
        Takeoff.took(c, ok, System.currentTimeMillis())
        if (ok) { asked = true }
        readJets()
        seenNow()
    }

    /** Marks the open flight as seen now, if the glass is shown. */
    private fun seenNow() {
        // Nothing is stamped while hidden or with no open flight.
        aloftAt?.let { if (shown) Flight.seen(c, it, System.currentTimeMillis()) }
    }

    fun readings(r: Readings) {
        // The readings are also kept in Held and the widget is refreshed, so the widget follows
        // the glass.
        scene.readings(r, System.currentTimeMillis()); frames()
        Held.readings = r
        GlassWidget.refresh(c)
    }

    /**
     * Clearing labels.placed makes the labels place again for the new size.
     */
    fun size(width: Int, height: Int) { w = width; h = height; scene.labels.placed = false
        draw() }
    fun visible(v: Boolean) {
        // Showing restarts every timer and stamps the flight; hiding stops frames and the beat
        // timer and clears the extra's live flag.
        shown = v
        jets.shown(v)
        scene.extra?.shown(v)
        if (v) {
            draw()
            skyLater()
            beat.beat(true)
            beatLater()
            jets.tick()
            jetsLater()
            seenNow()
            takeoffMaybe()
            // Frames at once only when an extra is set; other movement waits for its own trigger.
            scene.extra?.let { frames() }
        } else {
            stopFrames()
            main.removeCallbacks(beatRun)
            if (extraLive) { extraLive = false
                liveSet() }
        }
    }

    fun touched() {
        // fadeLater books one more frame for when the labels hide.
        scene.touched(System.currentTimeMillis()); frames(); fadeLater()
        seenNow()
    }

    /** Names the body under a touch, if any, on the glass's 1000-unit square. */
    fun point(x: Float, y: Float) {
        if (w == 0 || h == 0) return
        // Example: w 1080, h 2000 gives ch 1.08, cx = x/1.08 and cy = (y − 460)/1.08, so a touch
        // at (540, 1000) lands at (500, 500), the square's centre.
        val ch = Math.min(w, h).toDouble() / 1000
        val s = c.resources.displayMetrics.density
        val cx = (x - (w - 1000 * ch) / 2) / ch
        val cy = (y - (h - 1000 * ch) / 2) / ch
        if (scene.bodyName(cx, cy, ch / s, System.currentTimeMillis())) {
            frames(); main.removeCallbacks(unname)
            // Draw again once the name has gone.
            main.postDelayed(unname, 7016)
        }
    }

    fun press(x: Float, y: Float): Boolean {
        // Returns false when no button is hit, leaving the touch to the caller.
        val hit = scene.buttons.at(x, y, c.resources.displayMetrics.density) ?: return false
        when (hit.id) {
            "mirror" -> lens.press("mir")
            "recenter" -> if (!scene.buttons.busy) {
                // busy blocks a second recenter; with no recenter set, only the button state
                // changes.
                scene.buttons.recentering()
                recenter?.run()
            } else { return true }       // already recentering: eat the press
            "ar" -> lens.press("ar")
            "music" -> {
                jets.musicOff()
            }
        }
        pressed()
        frames()
        return true
    }

    @JvmField var recenter: Runnable? = null

    override fun onSharedPreferenceChanged(p: SharedPreferences?, key: String?) {
        // A null key or the tilt key reads the tilt again without snapping.
        if (key == null || key == "fc.given.v1") readTilt(false)
        // readYou's result picks full framing when the settings changed what shows, otherwise one
        // draw.
        readPlace(); readBlue(); readJets(); if (readYou()) frames() else draw()
        if (ready) main.post { takeoffMaybe() }
        GlassWidget.refresh(c)
    }

    private fun readJets() {
        try {
            // A missing string parses as an empty object, giving no open flight and every flag
            // false.
            val j = JSONObject(prefs.getString(Records.keys()[0], null) ?: "{}")
            // The session is open while it has a takeoff and no landing.
            val s = j.optJSONObject("session")
            // Example: {"takeoff":1000} gives 1000; adding "landing":2000 gives null; a null
            // landing still gives 1000.
            val open = if (s != null && s.has("takeoff") && !s.isNull("takeoff")
                && (!s.has("landing") || s.isNull("landing"))) s.getLong("takeoff") else null
            aloftAt = open
            // songFlight keeps the last open flight after landing, so ended logs still reach it.
            if (open != null) songFlight = open
            jets.record(open, j.optBoolean("jetsOff", false),
                j.optBoolean("songOff", false), j.optBoolean("afterOff", false))
        } catch (e: Exception) {
            Log.w("Windshield", "native glass: no songs' settings in the record", e)
        }
    }

    /** Mirror and AR show pressed while their lens mode is on; music shows while jets are on. */
    private fun pressed() {
        val b = scene.buttons
        // Both mode buttons show unpressed while the lens is off, whatever its mode.
        val a = lens.on
        b.get("mirror").pressed = a && lens.mode == "mir"
        b.get("ar").pressed = a && lens.mode == "ar"
        b.get("music").shown = jets.on
    }

    private fun songsTold() {
        // Ignored during init; after that, song changes refresh buttons, the jets timer and
        // frames.
        if (!ready) return
        pressed()
        jetsLater()
        frames()
    }

    private fun jetsLater() {
        main.removeCallbacks(jetsRun)
        val due = jets.nextAt()
        // Long.MAX_VALUE means nothing is due; the earlier post is already removed.
        if (due == Long.MAX_VALUE) return
        // Example: due 3 s away posts in 3050 ms; due 200 ms away is clamped to 1000 ms.
        main.postDelayed(jetsRun, max(1000L, due - System.currentTimeMillis() + 50))
    }

    /** Wakes the lens when its next step is due, whether or not a sensor reading comes. */
    private fun lensLater() {
        val due = lens.due()
        main.removeCallbacks(poseRun)
        if (due == 0L) return                       // nothing due
        // Example: due 40 ms ahead posts in 56 ms; a due time already past posts in 16 ms.
        main.postDelayed(poseRun, max(16L, due - SystemClock.uptimeMillis() + 16))
    }

    /** Whether the user's settings changed what the glass shows. */
    private fun readYou(): Boolean {
        return Held.you(c, prefs, scene, Held.aloft(Held.record(prefs)),
            System.currentTimeMillis())
    }

    private fun readBlue() {
        // A bad record counts as not blue.
        val blue = try { Held.blue(Held.record(prefs)) } catch (e: Exception) { false }
        // These are Picture's shared fields, so every later Picture draw follows them.
        Picture.GROUND = if (blue) Picture.BLUE else Picture.NIGHT
        Picture.satin = blue
    }

    private fun readPlace() {
        val now = System.currentTimeMillis()
        try {
            val r = Held.record(prefs)
            Held.place(scene, r, now)
            // units defaults to "c" when the record lacks it.
            beat.place(Held.loc(r), r.optString("units", "c"), shown)
        } catch (e: Exception) {
            Log.w("Windshield", "native glass: no place in the record", e)
            // A bad record clears the place rather than keeping the old one.
            scene.place(null, null, now)
        }
    }

    /** Applies the saved tilt when [Tilt.applies] allows; snap settles the glass at once. */
    private fun readTilt(snap: Boolean) {
        // Tilt.applies decides from whether the rotation sensor is listed and whether a rotation
        // reading has arrived.
        if (!Tilt.applies(tiltListed, tiltSeen)) return
        scene.glass.tilt(Tilt.deg(prefs.getString("fc.given.v1", null)))
        // A snap settles at once; otherwise the glass animates there, framing only after init.
        if (snap) scene.glass.settle(); else if (ready) frames()
    }

    override fun sensed(screen: Int, abs: DoubleArray?,
                        relRotation: DoubleArray?, linearAccel: FloatArray?,
                        grav: FloatArray?, gyroscope: DoubleArray?, interval: Double) {
        val g = scene.glass
        val now = SystemClock.uptimeMillis()
        // Any rotation reading, absolute or relative, counts as tilt seen.
        if (abs != null || relRotation != null) tiltSeen = true
        if (abs != null) {
            val p = abs
            absSeen = true
            val f = g.pose(p[0], p[1], p[2], screen)
            g.lean(f[1], f[2], now)
            // upZSign flips only when |f[3]| exceeds 0.25, so small values keep the previous sign.
            if (Math.abs(f[3]) > 0.25) g.upZSign = if (f[3] > 0) 1.0 else -1.0
            // A NaN heading leaves the heading alone; aim starts at 0 if it has none yet.
            if (!f[0].isNaN()) g.heading(f[0], now) else if (g.aim == null) g.aim = 0.0
            scene.cal.pose(p[0], p[1], p[2], now)
        } else if (relRotation != null && !absSeen) {
            // Until the first absolute pose, relative rotation steers the lean alone.
            val r = relRotation
            val f = g.pose(0.0, r[1], r[2], screen)
            g.lean(f[1], f[2], now)
            if (Math.abs(f[3]) > 0.25) g.upZSign = if (f[3] > 0) 1.0 else -1.0
            if (g.aim == null) g.aim = 0.0
        }
        if (linearAccel != null) {
            // Rotate the phone-frame acceleration into the screen's frame.
            val a = screen * RAD
            val co = cos(a); val si = sin(a)
            val lx = linearAccel[0].toDouble(); val ly = linearAccel[1].toDouble()
            g.shake(lx * co - ly * si, lx * si + ly * co)
        }
        // The lens takes relative rotation when present, else the absolute pose.
        val rr = relRotation ?: abs
        rr?.let { val before = lens.mode; lens.pose(it[1], it[2], now)
            if (lens.mode != before) pressed(); lensLater() }
        // The camera is told once per rotation change; lastScreen −1 makes the first reading
        // count.
        if (screen != lastScreen) { lastScreen = screen; camera.turned() }
        scene.extra?.sensed(linearAccel, gyroscope)
        val wasOn = scene.cal.on
        scene.cal.gyro(gyroscope, now, System.currentTimeMillis())
        // Only a change in the calibration's on state reschedules its timer.
        if (scene.cal.on != wasOn) calLater()
        frames()
    }

    override fun drawing(on: Boolean) {
        awake = on
        // Turning off stops the scene's loop at once; turning on redraws and restarts the sky,
        // beat and jets timers.
        if (!on) scene.loop(System.currentTimeMillis(), false)
        if (on) { draw(); skyLater(); beat.beat(shown); beatLater()
            jets.tick(); jetsLater(); seenNow() }
    }

    /**
     * The lens follows shown; the buttons are refreshed from its new state.
     */
    override fun shown(on: Boolean) { lens.live(on); pressed(); frames() }

    override fun recentered(how: String) {
        main.post {
            scene.buttons.recentered(how, System.currentTimeMillis()); draw(); frames()
            // said is re-posted, so only the latest message's redraw stays pending.
            main.removeCallbacks(said); main.postDelayed(said, 4016)
        }
    }

    /**
     * framing prevents a second post; lastFrame and gap are reset so the next frame draws at once
     * with dt 0.
     */
    private fun frames() { if (shown && !framing) { framing = true; lastFrame = 0L; gap = 0L
        Choreographer.getInstance().postFrameCallback(tick) } }
    private fun stopFrames() { if (framing) Choreographer.getInstance().removeFrameCallback(tick)
        framing = false }

    private fun frame(tNanos: Long) {
        // Cleared first; each branch that keeps framing sets it again when it re-posts.
        framing = false
        if (!shown) return
        // Skip this vsync if the gap since the last drawn frame is not yet over.
        if (gap > 0 && lastDrawn != 0L && tNanos - lastDrawn < gap) {
            framing = true
            Choreographer.getInstance().postFrameCallback(tick)
            return
        }
        // dt is capped at 0.1 s so a long pause does not jump the glass; vsyncs 16.7 ms apart give
        // 0.0167.
        val dt = if (lastFrame == 0L) 0.0 else min(0.1, (tNanos - lastFrame) / 1e9)
        lastFrame = tNanos; lastDrawn = tNanos
        scene.vsync = tNanos
        // Reset so only the extra-only branch below sets a pace again.
        gap = 0
        val still = scene.glass.step(dt)
        draw()
        val now = System.currentTimeMillis()
        val xm = scene.extra?.moving(now) ?: false
        if (xm != extraLive) { extraLive = xm; liveSet() }
        // Fast movers keep vsync framing; if only the extra moves, it paces by every(); else slow
        // movers get CAL_FRAME_MS steps, and when nothing moves framing ends.
        if (still && !scene.labMoving(now) && !scene.farMoving(now)
            && !scene.zodiac.moving(now) && !scene.buttons.moving(now)
            && !(scene.extra?.fading(now) ?: false)) {
            if (xm) {
                // Only the extra moves: keep framing at the pace it asks for.
                main.removeCallbacks(calStep)
                gap = scene.extra?.every(now) ?: 0L
                framing = true
                Choreographer.getInstance().postFrameCallback(tick)
                return
            }
            if (!lens.moving(now) && !scene.cal.moving(now) && !scene.you.moving(now)
                && !scene.clock.moving(now, scene.labShowing(now))
                && !scene.instruments.moving(now) && !scene.zodiac.fading(now)
                && !scene.looping(awake)) return
            // Slower movers get a frame every CAL_FRAME_MS instead of every vsync.
            main.removeCallbacks(calStep)
            main.postDelayed(calStep, CAL_FRAME_MS)
            return
        }
        framing = true
        Choreographer.getInstance().postFrameCallback(tick)
    }

    private fun calLater() {
        // Nothing is posted when nextAt is 0 or already past; otherwise the post comes 16 ms after
        // it.
        main.removeCallbacks(calRest); val raw = scene.cal.nextAt(); val gap = raw - System.currentTimeMillis()
        if (raw > 0 && gap > 0) main.postDelayed(calRest, gap + 16)
    }
    private fun fadeLater() {
        main.removeCallbacks(fade)
        // Posts 16 ms after the labels' hide time; nothing is posted once that time has passed.
        val gap = scene.labHideAt() - System.currentTimeMillis()
        if (gap > 0) main.postDelayed(fade, gap + 16)
    }

    /**
     * Re-armed only while shown and awake, 5000 ms ahead.
     */
    private fun skyLater() { main.removeCallbacks(skyStep); if (shown && awake) main.postDelayed(skyStep, SKY_MS) }

    private fun beatLater() {
        main.removeCallbacks(beatRun)
        if (!shown) return
        // Never sooner than 1000 ms; otherwise 50 ms after Beat's next due time.
        main.postDelayed(beatRun, max(1000L, beat.nextAt() - System.currentTimeMillis() + 50))
    }

    /**
     * Each draw gets a frame snapshot of the wall time, the density and the scene.
     */
    private fun pic() = Picture.Frame(System.currentTimeMillis(), c.resources.displayMetrics.density, null, scene)

    /** Draws the current frame from everything already known.
     *  Silent until layout has known a size. */
        fun draw() {
        if (!shown || w == 0 || h == 0) return
        // A failure to lock skips this draw without touching framing.
        val cv = try { holder.lockHardwareCanvas() } catch (e: RuntimeException) {
            Log.w("Windshield", "native glass: no canvas", e)
            null
        } ?: return
        val pc = pic()
        // The loop state is set before drawing, so the picture sees whether the scene loops now.
        scene.loop(pc.time, scene.looping(awake))
        // finally posts the canvas back even if drawing throws.
        try { Picture.draw(cv, w, h, pc) } finally { holder.unlockCanvasAndPost(cv) }
    }

    /**
     * Unregisters first; shown false turns any late draw or frame into a no-op, and
     * removeCallbacksAndMessages(null) drops every pending timer on main.
     */
    fun destroy() { prefs.unregisterOnSharedPreferenceChangeListener(this); shown = false; beat.stop(); jets.stop(); camera.close(); scene.extra?.close(); scene.extra = null; stopFrames(); main.removeCallbacksAndMessages(null) }
}
