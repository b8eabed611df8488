package com.pelvilor.windshield.glass

import android.Manifest
import android.app.WallpaperManager
import android.graphics.Color
import android.os.Looper
import android.service.wallpaper.WallpaperService
import com.pelvilor.windshield.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Mirror and AR on the native glass: the camera's picture through the wallpaper's engine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = Phone(540, 1170)
    private lateinit var engine: WallpaperService.Engine
    private lateinit var nat: NativeGlass
    private lateinit var lens: Lens
    private lateinit var buttons: Buttons

    private fun start(camera: Boolean) {
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Vsync comes as the clock moves, rather than moving the clock itself.
        ShadowChoreographer.setPaused(true)
        engine = Phone.engine(phone)
        nat = engine.field("nat"); lens = nat.field("lens"); buttons = nat.field<Scene>("scene").buttons
    }

    @After fun end() { if (::engine.isInitialized) engine.onDestroy() }

    @Test fun mirrorAndArShowTheCameras() {
        start(camera = true)
        tap("mirror")
        // The front camera's magenta picture fades in on the glass, and it moves from frame to frame.
        val shown = settled()
        assertTrue(green(shown) < -5)
        until { !region().contentEquals(shown) }
        assertTrue(buttons.get("mirror").pressed)

        // Stood up long enough, the phone turns to AR: the rear camera's green one.
        tilt(10.0); tilt(80.0)
        assertEquals(Lens.AR, lens.mode)
        assertTrue(green(settled()) > 5)
        assertTrue(buttons.get("ar").pressed && !buttons.get("mirror").pressed)

        // Pressed again, AR closes and its picture leaves the glass at once.
        tap("ar")
        assertFalse(lens.on); assertNull(lens.mode)
        idle(200)
        assertEquals(0.0, green(region()), 2.0)
    }

    @Test fun withoutThePermissionTheLensAsks() {
        start(camera = false)
        tap("mirror")
        assertEquals(Lens.ASK, lens.msg)
        assertFalse(lens.on || buttons.get("mirror").pressed)
        // Taken away while the glass was hidden, the camera fails on return and the lens says so.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap("mirror")
        assertTrue(lens.on)
        nat.shown(false)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        nat.shown(true)
        idle(50)
        assertEquals("No camera came through, so no mirror this time.", lens.msg)
        assertFalse(lens.on || buttons.get("mirror").pressed)
        assertNull(lens.mode)
    }

    @Test fun onlyAHeldPoseSwitches() {
        start(camera = true)
        tap("mirror")
        // The first settled pose is only noted, even when it is AR's.
        tilt(80.0)
        assertEquals(Lens.MIR, lens.mode)
        // A short dip flat and back changes nothing; laid flat, the mirror stays.
        nat.sensed(0, null, doubleArrayOf(0.0, 10.0, 0.0), null, null, null, 0.0); idle(600)
        tilt(80.0); tilt(10.0)
        assertEquals(Lens.MIR, lens.mode)
        // Half raised, between the bands, the phone still counts as flat; stood up, AR.
        tilt(40.0)
        assertEquals(Lens.MIR, lens.mode)
        tilt(80.0)
        assertEquals(Lens.AR, lens.mode)
        assertTrue(lens.rear && lens.on)
    }

    /** A double tap on the button with this id, as the launcher sends it. */
    private fun tap(id: String) {
        idle(450)
        val b = buttons.get(id).box
        repeat(2) {
            engine.onCommand(WallpaperManager.COMMAND_TAP, b.centerX().toInt(), b.centerY().toInt(), 0, null, false)
            idle(100)
        }
    }

    /** The phone held at [beta] degrees from flat for longer than a pose needs. */
    private fun tilt(beta: Double) {
        nat.sensed(0, null, doubleArrayOf(0.0, beta, 0.0), null, null, null, 0.0)
        idle(Lens.POSE_MS + 100)
    }

    /** The glass once the camera's frames have faded it in, which takes GLASS_MS on the wall clock. */
    private fun settled(): IntArray {
        until(Lens.GLASS_MS + 5000) { lens.glassA(System.currentTimeMillis()) > 0.95f }
        val before = region()
        until { !region().contentEquals(before) }
        return region()
    }

    /** Lets the camera's thread and the main looper run until [done], for at most [ms]. */
    private fun until(ms: Long = 5000, done: () -> Boolean) {
        repeat((ms / 20).toInt()) { Thread.sleep(20); idle(20); if (done()) return }
        throw AssertionError("no camera frame came")
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The glass above the sky's square, below the buttons. */
    private fun region(): IntArray {
        val px = IntArray(500 * 150)
        phone.bitmap.getPixels(px, 0, 500, 20, 150, 500, 150)
        return px
    }

    /** How much greener than red the pixels are on average. */
    private fun green(px: IntArray) = px.sumOf { Color.green(it) - Color.red(it) }.toDouble() / px.size

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) } as T
}
