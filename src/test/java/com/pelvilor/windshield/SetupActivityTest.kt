package com.pelvilor.windshield

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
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

/** J15: the setup screen shows the page with its records bridge. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    @After fun ground() { Picture.GROUND = Picture.NIGHT; Picture.satin = false }

    private fun SetupActivity.web() = findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun screenShowsThePageWhoseBridgeSwitchesAndStores() {
        Phone.engine() // the native glass, listening to the records
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val page = shadowOf(a.web())
        assertEquals("https://pelvilor.com/preflight/", page.lastLoadedUrl)
        val fcwn = page.getJavascriptInterface("FCWN") as Records.Bridge

        Switch.set(a, false)
        fcwn.setView("app")
        assertTrue(Switch.on(a))
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.action)
        assertEquals(ComponentName(a, WindshieldWallpaper::class.java),
            i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))

        fcwn.put(Records.keys()[0], """{"blue":true}""")
        assertEquals("""{"blue":true}""", Records.prefs(a).getString(Records.keys()[0], null))
        assertEquals(Picture.BLUE, Picture.GROUND)
    }

    @Test fun screenAsksWhatIsLackingWalksBackAndTakesThePageThroughItsLife() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val run = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val a = run.get()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        val page = shadowOf(a.web())
        page.setCanGoBack(true)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(a.isFinishing)
        page.setCanGoBack(false)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(a.isFinishing)

        assertTrue(page.wasOnResumeCalled())
        run.pause()
        assertTrue(page.wasOnPauseCalled())
        assertFalse(page.wasDestroyCalled())
        run.stop().destroy()
        assertTrue(page.wasDestroyCalled())

        // It is the app's launcher and the wallpaper's settings.
        val pm = a.packageManager
        assertEquals(SetupActivity::class.java.name, pm.getLaunchIntentForPackage(a.packageName)!!.component!!.className)
        val svc = pm.queryIntentServices(Intent("android.service.wallpaper.WallpaperService"), android.content.pm.PackageManager.GET_META_DATA)
        assertEquals(SetupActivity::class.java.name, android.app.WallpaperInfo(a, svc.single()).settingsActivity)
    }

    @Test fun onlyTheScreensPageSwitchesTheFace() {
        // With nothing lacking, the screen asks for nothing, so the only activity it starts is the preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val fcwn = shadowOf(a.web()).getJavascriptInterface("FCWN") as Records.Bridge
        assertEquals("app", fcwn.view())
        fcwn.setView("web")
        assertEquals("web", fcwn.view())
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(a).nextStartedActivity.action)

        // A page made on another context (the wallpaper's) keeps the face as it is.
        val elsewhere = shadowOf(Web.make(a.applicationContext, false)).getJavascriptInterface("FCWN") as Records.Bridge
        elsewhere.setView("app")
        assertFalse(Switch.on(a))
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
