package com.pelvilor.windshield

import android.Manifest
import android.app.WallpaperManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.VirtualDisplay
import android.os.PowerManager
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.webkit.WebView
import com.pelvilor.windshield.glass.Switch
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/** With the glass switch off the wallpaper shows the page in a WebView on a virtual display. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", instrumentedPackages = ["com.pelvilor.windshield"])
class PageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://pelvilor.com/preflight/"

    @Before fun off() = Switch.set(app, false)

    /** The page's size: the screen's at RES 0.75. */
    private fun scaled(n: Int) = (n * 0.75f).roundToInt()
    private val m = app.resources.displayMetrics
    /** The engine on a phone already at the page's size, so the first surface change makes the display. */
    private fun engine() = Phone.engine(Phone(scaled(m.widthPixels), scaled(m.heightPixels)))
    private fun Any.field(n: String): Any? = javaClass.getDeclaredField(n).apply { isAccessible = true }.get(this)
    private fun Any.call(m: String, vararg a: Any): Any? =
        javaClass.declaredMethods.first { it.name == m }.apply { isAccessible = true }.invoke(this, *a)
    private fun WallpaperService.Engine.touch(act: Int, x: Float) = onTouchEvent(MotionEvent.obtain(0, 0, act, x, 200f, 0))
    private fun WallpaperService.Engine.tap(x: Float, hold: Long = 0) {
        touch(MotionEvent.ACTION_DOWN, x); later(hold); touch(MotionEvent.ACTION_UP, x)
    }
    private fun later(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Test fun pageRunsTheWallpaper() {
        val e = engine()
        val web = e.field("web") as WebView
        val page = shadowOf(web)
        ShadowLooper.idleMainLooper()
        assertEquals((e.field("vd") as VirtualDisplay).display.displayId, web.display.displayId)
        assertEquals(url, page.lastLoadedUrl)
        page.webViewClient.onPageFinished(web, url)
        assertTrue("the wall's boot script runs last", Web.boot(false) == page.lastEvaluatedJavascript)

        val fcws = page.getJavascriptInterface("FCWS")!!
        assertEquals(false, fcws.call("camOk"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, fcws.call("camOk"))

        // A touch hovers the page, a pair of taps presses it; both in CSS pixels (density 2).
        e.touch(MotionEvent.ACTION_DOWN, 100f)
        assertEquals("window.__fcwTouch&&__fcwTouch(50.0,100.0)", page.lastEvaluatedJavascript)
        e.touch(MotionEvent.ACTION_UP, 100f)
        later(150); e.tap(104f)
        assertEquals("window.__fcwTap&&__fcwTap(52.0,100.0)", page.lastEvaluatedJavascript)

        // Back after more than six hours away, the page loads afresh.
        web.loadUrl("about:blank")
        e.onVisibilityChanged(false)
        later(6 * 3_600_000L + 1)
        e.onVisibilityChanged(true)
        assertEquals(url, page.lastLoadedUrl)
    }

    @Test fun tapsCountOnlyWhenQuickNearAndOnce() {
        val e = engine()
        val page = shadowOf(e.field("web") as WebView)
        // What a tap at x leaves last: the page's hover, or its press when it completes a pair.
        fun tap(x: Float, hold: Long = 0): String { e.tap(x, hold); return page.lastEvaluatedJavascript.substringBefore("(") }
        val hover = "window.__fcwTouch&&__fcwTouch"
        assertEquals(hover, tap(100f, hold = 300))              // held too long: no tap
        later(100); assertEquals(hover, tap(100f))
        e.onCommand(WallpaperManager.COMMAND_TAP, 100, 200, 0, null, false) // the same tap told again
        assertEquals("window.__fcwTouch&&__fcwTouch(50.0,100.0)", page.lastEvaluatedJavascript)
        later(100); assertEquals(hover, tap(240f))              // 70 dp off: a new first tap
        later(100); assertEquals("window.__fcwTap&&__fcwTap", tap(240f))
        later(100); assertEquals(hover, tap(240f))              // a third tap starts a new pair
    }

    @Test fun pageFollowsTheWallpapersLife() {
        val phone = Phone()                                     // full size: the page waits for its scaled surface
        val e = Phone.engine(phone)
        assertNull(e.field("vd"))
        e.onSurfaceChanged(phone, 0, scaled(m.widthPixels), scaled(m.heightPixels))
        val vd = e.field("vd") as VirtualDisplay
        val web = e.field("web") as WebView
        // xhdpi's 320 dpi, scaled as the size is.
        assertEquals(240, android.util.DisplayMetrics().also { vd.display.getRealMetrics(it) }.densityDpi)
        val page = shadowOf(web)
        web.loadUrl("about:blank")
        e.onVisibilityChanged(false)
        assertTrue(page.wasOnPauseCalled())
        later(6 * 3_600_000L - 1)
        e.onVisibilityChanged(true)
        assertTrue(page.wasOnResumeCalled())
        assertEquals("about:blank", page.lastLoadedUrl)         // not yet stale

        val pres = e.field("pres") as android.app.Presentation
        e.onDestroy()
        assertFalse(pres.isShowing)
        assertTrue(page.wasDestroyCalled())
        assertFalse(vd.display.isValid)
    }

    @Test fun pagesCallsReachTheSenses() {
        val sm = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        shadowOf(app.getSystemService(PowerManager::class.java)!!).setIsPowerSaveMode(true)
        val e = engine()
        val page = shadowOf(e.field("web") as WebView)
        val fcws = page.getJavascriptInterface("FCWS")!!
        // The pose as the page is fed it, ending in the sensors' interval.
        fun felt(): String {
            val r = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(r)
                .setValues(floatArrayOf(0f, 0f, 0f, 1f)).build(), r)
            return page.lastEvaluatedJavascript.substringAfterLast(",")
        }
        assertEquals(true, fcws.call("saver"))
        assertEquals("66.667)", felt())
        fcws.call("live", true); ShadowLooper.idleMainLooper()
        assertEquals("20.0)", felt())
        fcws.call("reading", 5000); ShadowLooper.idleMainLooper()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        fcws.call("recenter"); ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("window.__fcwRe&&__fcwRe(\"restarted\")", page.lastEvaluatedJavascript)
    }
}
