package com.pelvilor.windshield

import android.os.Looper
import android.webkit.WebView
import com.pelvilor.windshield.glass.Takeoff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HiddenTest.Loaded::class])
class HiddenTest {
    /** WebView's shadow keeping the last view that loaded a page: the hidden run's, never shown. */
    @Implements(WebView::class)
    class Loaded : ShadowWebView() {
        @Implementation override fun loadUrl(url: String, headers: Map<String, String>) {
            super.loadUrl(url, headers); last = realView as WebView
        }
        companion object { var last: WebView? = null }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The page's script calling `FCWH.done(result)`, off the main thread as WebView does. */
    private fun done(web: WebView, result: String) {
        val f = shadowOf(web).getJavascriptInterface("FCWH")
        val m = f.javaClass.getMethod("done", String::class.java).apply { isAccessible = true }
        Thread { m.invoke(f, result) }.apply { start(); join() }
    }

    @Before fun none() { Loaded.last = null }

    @Test fun shownGlassTakesOffThroughTheHiddenPage() {
        val e = Phone.engine()
        val web = Loaded.last!!
        assertEquals("https://pelvilor.com/preflight/", shadowOf(web).lastLoadedUrl)
        done(web, "took")
        assertEquals(0L, Takeoff.lastTry(app)) // answered on the main thread, not the caller's
        idle()
        assertTrue(Takeoff.lastTry(app) > 0)
        assertEquals(0L, Takeoff.lastFail(app))
        assertTrue(shadowOf(web).wasDestroyCalled())
        e.onDestroy()
    }

    @Test fun noneAndSilenceAreFailures() {
        val e = Phone.engine()
        val first = Loaded.last!!
        done(first, "none"); done(first, "took")
        idle()
        val failed = Takeoff.lastFail(app)
        assertTrue(failed > 0)
        assertEquals(0L, Takeoff.lastTry(app)) // only the first result counts
        // Once the failure lies past the retry window, showing the glass again starts a run that
        // never answers. (The glass is hidden again meanwhile, so it draws no frames.)
        Takeoff.took(app, false, failed - Takeoff.RETRY_MS)
        e.onVisibilityChanged(false); e.onVisibilityChanged(true); e.onVisibilityChanged(false)
        val second = Loaded.last!!
        assertNotSame(first, second)
        idle(Takeoff.WAIT_MS - 1000)
        assertEquals(failed - Takeoff.RETRY_MS, Takeoff.lastFail(app))
        assertFalse(shadowOf(second).wasDestroyCalled())
        idle(1000)
        assertTrue(Takeoff.lastFail(app) >= failed)
        assertEquals(0L, Takeoff.lastTry(app))
        assertTrue(shadowOf(second).wasDestroyCalled())
        e.onDestroy()
    }

    @Test fun dueRules() {
        val now = 100 * Takeoff.AGAIN_MS
        fun due(first: Boolean = false, lastTry: Long = now - Takeoff.AGAIN_MS, lastFail: Long = 0,
                aloft: Boolean = false, shown: Boolean = true, busy: Boolean = false) =
            Takeoff.due(aloft, shown, busy, first, now, lastTry, lastFail)
        assertTrue(due())                                        // six hours after the last try
        assertFalse(due(lastTry = now - Takeoff.AGAIN_MS + 1))   // sooner
        assertTrue(due(first = true, lastTry = now - 1))         // the first of this run
        assertTrue(due(lastTry = now + 1))                       // the clock went back
        assertFalse(due(first = true, lastFail = now - Takeoff.RETRY_MS + 1))
        assertTrue(due(first = true, lastFail = now - Takeoff.RETRY_MS))
        assertTrue(due(first = true, lastFail = now + 1))        // a failure "in the future" doesn't block
        assertFalse(due(first = true, aloft = true))
        assertFalse(due(first = true, shown = false))
        assertFalse(due(first = true, busy = true))
    }
}
