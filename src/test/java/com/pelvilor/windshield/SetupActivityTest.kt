/*
 * Checks SetupActivity, whose content's first child is a WebView on the preflight page. The page's
 * FCWN bridge does two things. It switches the glass on, which starts the system's live-wallpaper
 * chooser aimed at WindshieldWallpaper. It also stores records that reach Picture. The other tests
 * cover the permissions asked for when some are missing, back steps inside the page, the
 * activity's life forwarded to the WebView, and the manifest entries that make the activity the
 * launcher and the wallpaper's settings. A bridge made on the application context starts no
 * activity.
 */
package com.pelvilor.windshield

import android.Manifest.permission as P
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.service.wallpaper.WallpaperService
import android.webkit.WebView
import com.pelvilor.windshield.glass.Picture
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The setup screen shows the page with its records bridge. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Picture's ground is static, so it is reset after each test.
     */
    @After fun ground() { Picture.GROUND = Picture.NIGHT; Picture.satin = false }

    /**
     * The page is found as the first child of the content view.
     */
    private fun SetupActivity.web() = findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun screenShowsThePageWhoseBridgeSwitchesAndStores() {
        // The engine is built first so the native glass is listening when the record is put below.
        Phone.engine() // the native glass, listening to the records
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val page = shadowOf(a.web())
        assertEquals("https://pelvilor.com/preflight/", page.lastLoadedUrl)
        val fcwn = page.getJavascriptInterface("FCWN") as Records.Bridge

        // The switch is forced off so the test can see setView("app") turn it on.
        Switch.set(a, false)
        fcwn.setView("app")
        assertTrue(Switch.on(a))
        // Switching on from the activity starts ACTION_CHANGE_LIVE_WALLPAPER with this app's
        // wallpaper component.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.action)
        assertEquals(ComponentName(a, WindshieldWallpaper::class.java),
            i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))

        fcwn.put(Records.keys()[0], """{"blue":true}""")
        assertEquals("""{"blue":true}""", Records.prefs(a).getString(Records.keys()[0], null))
        assertEquals(Picture.BLUE, Picture.GROUND)
    }

    @Test fun screenAsksWhatIsLackingWalksBackAndTakesThePageThroughItsLife() {
        shadowOf(app).grantPermissions(P.CAMERA)
        val run = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val a = run.get()
        // Camera is already granted, so only these three are requested, in this order.
        assertEquals(listOf(P.RECORD_AUDIO, P.ACCESS_FINE_LOCATION, P.ACCESS_COARSE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        val page = shadowOf(a.web())
        page.setCanGoBack(true)
        // While the page can go back, back steps within the page and the activity stays. Once it
        // cannot, back finishes the activity.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(a.isFinishing)
        page.setCanGoBack(false)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(a.isFinishing)

        assertTrue(page.wasOnResumeCalled())
        // Pausing the activity pauses the page without destroying it; the page is destroyed only
        // once the activity is stopped and destroyed.
        run.pause()
        assertTrue(page.wasOnPauseCalled())
        assertFalse(page.wasDestroyCalled())
        run.stop().destroy()
        assertTrue(page.wasDestroyCalled())

        // It is the app's launcher and the wallpaper's settings.
        val pm = a.packageManager
        assertEquals(SetupActivity::class.java.name, pm.getLaunchIntentForPackage(a.packageName)!!.component!!.className)
        // Exactly one wallpaper service must be declared, since single() fails on none or on
        // several.
        val svc = pm.queryIntentServices(Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single()
        assertEquals(SetupActivity::class.java.name, WallpaperInfo(a, svc).settingsActivity)
    }

    @Test fun aPageOnAnotherContextLeavesTheFaceAlone() {
        (shadowOf(Web.make(app, false)).getJavascriptInterface("FCWN") as Records.Bridge).setView("web")
        // Through a bridge on the application context, setView("web") leaves Switch.on true and,
        // unlike the activity's bridge, starts nothing.
        assertTrue(Switch.on(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
