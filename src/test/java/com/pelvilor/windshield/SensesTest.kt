/*
 * Exercises Senses. Readings are fed through Robolectric's shadow SensorManager using the standard
 * type numbers: 11 rotation vector, 15 game rotation vector, 10 linear acceleration, 9 gravity and
 * 4 gyroscope. Some tests follow readings into the engine's NativeGlass scene (aim, lean, shake,
 * battery weight and the recenter button). Others follow them into Told, a sink that records the
 * pose, motion, screen rotation, interval and state calls. Quaternion helpers build poses from
 * degrees so the results can be compared back in degrees. Further tests cover lock, battery and
 * power-save broadcasts, the wake lock taken by reading, and the JavaScript the WebSink emits.
 */
package com.pelvilor.windshield

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.Surface
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.pelvilor.windshield.glass.Glass
import com.pelvilor.windshield.glass.Lens
import com.pelvilor.windshield.glass.NativeGlass
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Scene
import com.pelvilor.windshield.glass.Wmm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SensesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(SensorManager::class.java)!!

    /**
     * Only sensors added here are found by getDefaultSensor; sending a type that was never added
     * fails on the !!.
     */
    private fun sensors(vararg types: Int) = types.forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
    /**
     * Delivers one reading to every listener on that type's default sensor, with the values
     * narrowed to float.
     */
    private fun send(type: Int, vararg v: Double) {
        val s = sm.getDefaultSensor(type)!!
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(s).setValues(v.map { it.toFloat() }.toFloatArray()).build(), s)
    }
    /**
     * Runs the main-looper tasks that fall due within ms while advancing the clock; this is how
     * the one-second recenter checks and the touch timeout fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A rotation vector [x, y, z, w] for turns in degrees about z, then x, then y (alpha, beta, gamma). */
    private fun rv(al: Double, be: Double, ga: Double): DoubleArray {
        // Unit quaternion for a turn of d degrees about the axis (x, y, z), using the half angle:
        // for 90° about z this gives (0, 0, 0.707, 0.707).
        fun q(x: Double, y: Double, z: Double, d: Double) =
            Math.toRadians(d / 2).let { doubleArrayOf(x * sin(it), y * sin(it), z * sin(it), cos(it)) }
        // The turns are applied about z, then x, then y, which is the order Senses reads back as
        // alpha, beta, gamma in the asserts below.
        return mul(mul(q(0.0, 0.0, 1.0, al), q(1.0, 0.0, 0.0, be)), q(0.0, 1.0, 0.0, ga))
    }

    /** The turn a, then b in a's frame. */
    private fun mul(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
        a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
        a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
        a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2])

    /**
     * The cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> get(o: Any, name: String): T =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T
    private fun nat(e: WallpaperService.Engine): NativeGlass = get(e, "nat")
    private fun scene(e: WallpaperService.Engine): Scene = get(nat(e), "scene")
    private fun senses(e: WallpaperService.Engine): Senses = get(e, "senses")

    /** Records what the sink is told. */
    private class Told : Senses.Sink {
        // All stay null until a reading arrives, and a reading can itself pass null for a sensor
        // that is not present.
        var abs: DoubleArray? = null; var rel: DoubleArray? = null; var gyro: DoubleArray? = null
        var lin: FloatArray? = null; var grav: FloatArray? = null
        // -1 and 0.0 mean nothing has been sensed yet.
        var screen = -1; var interval = 0.0
        // Keeps the state calls in the order they arrive, so a test can check both which calls
        // came and in what order.
        val said = mutableListOf<String>()
        override fun sensed(screen: Int, abs: DoubleArray?, relRotation: DoubleArray?, linearAccel: FloatArray?,
                            grav: FloatArray?, gyroscope: DoubleArray?, interval: Double) {
            this.screen = screen; this.abs = abs; rel = relRotation; lin = linearAccel
            this.grav = grav; gyro = gyroscope; this.interval = interval
        }
        override fun drawing(on: Boolean) { said += "drawing $on" }
        override fun shown(on: Boolean) { said += "shown $on" }
        override fun recentered(how: String) { said += how }
    }

    @Test fun theGlassFollowsThePhone() {
        sensors(11, 15, 10, 9, 4)
        // The place is stored before the engine starts, so the engine has a latitude and longitude
        // to compute declination from.
        Records.Bridge(app).put(Records.keys()[0], """{"loc":{"name":"Denver","lat":39.7,"lon":-105.0}}""")
        val e = Phone.engine()
        val g = scene(e).glass
        // Flat, top to the east: the heading is east plus the place's declination.
        send(11, *rv(-90.0, 0.0, 0.0))
        val dec = Wmm.declination(39.7, -105.0, System.currentTimeMillis())
        // A declination above 5° keeps magnetic north clearly apart from true north, so the
        // heading check below can tell them apart.
        assertTrue(Math.abs(dec) > 5)
        // Alpha -90° about z points the top edge east, so the aim is 90 plus the declination,
        // wrapped by Glass.wrap and checked within half a degree.
        assertEquals(Glass.wrap(90 + dec), g.aim!!, 0.5)
        // The top edge raised 30°: the glass leans half way up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        send(11, *rv(0.0, 30.0, 0.0))
        assertEquals(0.0, g.ax!!, 0.01)
        // A 30° raise of the top edge maps to ay 0.5 with no sideways ax.
        assertEquals(0.5, g.ay!!, 0.01)
        // A jolt sideways shakes it.
        send(10, 3.0, 0.0, 0.0)
        // The shake shows up on the rotation reading that follows the jolt, which is why the pose
        // is sent again.
        send(11, *rv(0.0, 30.0, 0.0))
        assertTrue(g.shx > 0.05)
    }

    @Test fun theSavedTiltStandsInUntilARotationReadingComes() {
        // With no rotation sensor present, the tilt saved under fc.given.v1 sets the lean: 30
        // gives ay 0.5.
        Records.prefs(app).edit().putString("fc.given.v1", """{"tilt":30}""").commit()
        assertEquals(0.5, scene(Phone.engine()).glass.ay!!, 1e-9)
        sensors(11)
        Records.prefs(app).edit().putString("fc.given.v1", """{"tilt":60}""").commit()
        val e = Phone.engine()
        send(11, *rv(0.0, 0.0, 0.0))
        Records.prefs(app).edit().putString("fc.given.v1", """{"tilt":90}""").commit()
        // Once a rotation reading has arrived, a later change to the saved tilt does not override
        // it; the flat pose keeps ay at 0.
        assertEquals(0.0, scene(e).glass.ay!!, 0.01)
    }

    @Test fun recenterWhileFlatAndStillSaysLevelOnTheButton() {
        sensors(15, 4)
        val e = Phone.engine()
        val b = scene(e).buttons
        val box = b.get("recenter").box
        assertTrue(nat(e).press(box.centerX(), box.centerY()))
        // While recentering waits for stillness, the button reads Hold still.
        assertEquals("Hold still", b.get("recenter").text)
        send(15, *rv(200.0, 2.0, -1.0)); send(4, 0.0, 0.0, 0.0)
        idle(1000)
        // The same flat pose holds across a second, and a gyroscope reading of only 0.01 rad/s
        // still counts as still, so the button ends on Level and stops being busy.
        send(15, *rv(200.0, 2.0, -1.0)); send(4, 0.01, 0.0, 0.0)
        idle()
        assertEquals("Level", b.get("recenter").text)
        assertFalse(b.busy)
    }

    @Test fun lockingStopsTheLens() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val e = Phone.engine()
        val lens: Lens = get(nat(e), "lens")
        val opened = mutableListOf<Boolean>()
        // Replaces the camera with a fake that logs true for each open and false for each close,
        // so the calls can be checked without hardware.
        Lens::class.java.getDeclaredField("cam").apply { isAccessible = true }.set(lens, object : Lens.Cam {
            override fun open(rear: Boolean) { opened += true }
            override fun close() { opened += false }
        })
        lens.press("mir")
        assertTrue(lens.on)
        shadowOf(app.getSystemService(KeyguardManager::class.java)!!).setKeyguardLocked(true)
        // Screen-on while the keyguard is locked closes the camera. User-present after unlocking
        // reopens it, giving the log open, close, open.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        assertFalse(lens.on)
        shadowOf(app.getSystemService(KeyguardManager::class.java)!!).setKeyguardLocked(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); idle()
        assertTrue(lens.on)
        assertEquals(listOf(true, false, true), opened)
    }

    /**
     * A scale of 100 makes the level a plain percentage.
     */
    private fun battery(level: Int, plugged: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)

    @Test fun theBatterySetsTheWeightOnceAndTheLowAndSaverStates() {
        // Sent as sticky so the engine's receiver gets it the moment it registers.
        @Suppress("DEPRECATION") app.sendStickyBroadcast(battery(15, 0))
        val e = Phone.engine(); idle()
        val g = scene(e).glass; val s = senses(e)
        // The weight comes from the first level seen, 0.15, and the check further down shows it is
        // still the same after the level drops to 0.10.
        assertEquals(Glass.weight(0.15), g.heavy, 0.01)
        assertTrue(s.low())
        // Unplugged, 20% is low and 21% is not. At 10% while plugged (2 is USB), it is not low
        // either.
        for ((lvl, plugged, low) in listOf(Triple(90, 0, false), Triple(20, 0, true), Triple(21, 0, false), Triple(10, 2, false))) {
            @Suppress("DEPRECATION") app.sendStickyBroadcast(battery(lvl, plugged)); idle()
            assertEquals("$lvl% plugged $plugged", low, s.low())
        }
        // level follows the last broadcast, as a fraction of the scale.
        assertEquals(0.10, g.level!!, 1e-9)
        assertEquals(Glass.weight(0.15), g.heavy, 0.01)
        assertFalse(s.saving())
        shadowOf(app.getSystemService(PowerManager::class.java)!!).setIsPowerSaveMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)); idle()
        assertTrue(s.saving())
    }

    @Test fun posesAndMotionGoOutInTheWebsFrames() {
        sensors(11, 15, 10, 9, 4)
        // The display is turned 90°, which comes out as screen 90 in the sensed call.
        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90)
        val t = Told()
        Senses(app).start(t)
        send(15, *rv(30.0, 120.0, -20.0))
        send(4, 0.1, 0.2, 0.3); send(10, 1.0, 2.0, 3.0); send(9, 0.0, 0.0, 9.81)
        // The sensed call fires on the rotation-vector reading and carries the latest values from
        // the other sensors with it.
        send(11, *rv(250.0, -40.0, 70.0))
        assertArrayEquals(doubleArrayOf(250.0, -40.0, 70.0), t.abs, 0.01)
        assertArrayEquals(doubleArrayOf(30.0, 120.0, -20.0), t.rel, 0.01)
        // The gyroscope goes from rad/s to deg/s (0.1 becomes 5.730, 0.2 becomes 11.459, 0.3
        // becomes 17.189) and is reordered into the web's frame as the z, x, y inputs.
        assertArrayEquals(doubleArrayOf(17.189, 5.730, 11.459), t.gyro, 1e-3)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), t.lin, 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 9.81f), t.grav, 0f)
        assertEquals(90, t.screen)
        // 20 ms is the full rate.
        assertEquals(20.0, t.interval, 0.0)
        // Only the lead sensor's readings go out.
        t.abs = null; send(15, *rv(0.0, 0.0, 0.0)); assertNull(t.abs)
    }

    @Test fun savingOrLowSlowsTheSensorsUntilATouchOrLive() {
        sensors(11)
        val t = Told(); val s = Senses(app)
        s.start(t)
        // Each call sends one reading and returns the interval it was reported with.
        val rate = { send(11, *rv(0.0, 0.0, 0.0)); t.interval }
        assertEquals(20.0, rate(), 0.0)
        // Power saving slows the rate to 66.667 ms, that is 1000 / 15, against 20 ms (1000 / 50)
        // at full rate.
        s.saver(true); assertEquals(66.667, rate(), 0.0)
        s.touched(); assertEquals(20.0, rate(), 0.0)
        // A touch restores the full rate for 30 s: the rate is still full at 29 s and slow again
        // at 30 s.
        idle(29_000); assertEquals(20.0, rate(), 0.0)
        idle(1_000); assertEquals(66.667, rate(), 0.0)
        // Live keeps the full rate even while saving, and low alone slows the rate the same way
        // saver does.
        s.live(true); assertEquals(20.0, rate(), 0.0)
        s.live(false); s.saver(false); s.low(true); assertEquals(66.667, rate(), 0.0)
        s.low(false); assertEquals(20.0, rate(), 0.0)
    }

    @Test fun recenterLevelsOnlyAFlatStillPhoneAndElseRestartsTheRelativeSensor() {
        sensors(15, 4)
        val t = Told(); val s = Senses(app)
        s.start(t)
        // Flat and still: the pose then is level, and later poses are read against it.
        s.recenter()
        // The pose has beta 4° (flat) and there is no gyroscope motion across one second, so
        // recentering reports level.
        send(15, *rv(50.0, 4.0, 0.0)); send(4, 0.0, 0.0, 0.0); idle(1000); send(4, 0.0, 0.0, 0.0)
        assertEquals("level", t.said.last())
        // A turn composed on top of the level pose reads back as only the added turn.
        send(15, *mul(rv(50.0, 4.0, 0.0), rv(30.0, 20.0, 0.0)))
        assertArrayEquals(doubleArrayOf(30.0, 20.0, 0.0), t.rel, 0.01)
        // Still but standing up: restarted, and the level is dropped.
        s.recenter()
        // At beta 40° the phone is still but not flat, so the relative sensor is restarted, its
        // listener is registered again, and the level is dropped.
        send(15, *rv(50.0, 40.0, 0.0)); send(4, 0.0, 0.0, 0.0); idle(1000); send(4, 0.0, 0.0, 0.0)
        assertEquals("restarted", t.said.last())
        assertTrue(shadowOf(sm).hasListener(get(s, "feel"), sm.getDefaultSensor(15)))
        send(15, *rv(50.0, 24.0, 0.0)); send(4, 0.0, 0.0, 0.0)
        // With no level in place, the raw pose comes through unchanged.
        assertArrayEquals(doubleArrayOf(50.0, 24.0, 0.0), t.rel, 0.01)
        // Never still within the time limit: restarted.
        s.recenter()
        // A steady 0.2 rad/s for seven seconds is never still, so recentering gives up with
        // restarted.
        repeat(7) { send(4, 0.2, 0.0, 0.0); idle(1000) }
        assertEquals(listOf("level", "restarted", "restarted"), t.said.filter { it == "level" || it == "restarted" })
    }

    @Test fun lockDisplayAndWakeStatesReachTheSinkAndStopLetsGo() {
        sensors(11)
        val t = Told(); val s = Senses(app)
        // A lock reported before start is not passed to the sink. After start, repeated states are
        // collapsed, so true, false, false gives shown false and then shown true.
        s.locked(true)
        s.start(t)
        s.locked(true); s.locked(false); s.locked(false)
        // Turning the display off reaches the sink as drawing false once the looper has run.
        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF)
        idle()
        assertEquals(listOf("drawing true", "shown false", "shown true", "drawing false"), t.said)
        // reading holds a wake lock. stop releases it and unregisters every sensor listener.
        s.reading(5000)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        s.stop()
        assertFalse(lock.isHeld)
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }

    @Test fun thePageGetsTheHooksCalls() {
        val web = WebView(app)
        val sink = Senses.WebSink(web)
        sink.sensed(90, doubleArrayOf(10.0, 20.0, 30.0), null, floatArrayOf(1f, 2f, 3f), null, doubleArrayOf(4.0, 5.0, 6.0), 20.0)
        // Arrays go in as their Kotlin toString, nulls as null, and interval last. The
        // window.__fcwS&& guard makes the call do nothing when the page has no hook.
        assertEquals("window.__fcwS&&__fcwS(90,[10.0, 20.0, 30.0],null,[1.0, 2.0, 3.0],null,[4.0, 5.0, 6.0],20.0)",
            shadowOf(web).lastEvaluatedJavascript)
        sink.recentered("level")
        assertEquals("window.__fcwRe&&__fcwRe(\"level\")", shadowOf(web).lastEvaluatedJavascript)
    }
}
