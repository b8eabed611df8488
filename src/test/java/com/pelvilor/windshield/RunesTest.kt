package com.pelvilor.windshield

import android.content.Context
import com.pelvilor.windshield.glass.NativeGlass
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Scene
import com.pelvilor.windshield.glass.You
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rune "you" from the stored runes and seed, and the phone's seed carried into the page. */
@RunWith(RobolectricTestRunner::class)
class RunesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val own get() = app.getSharedPreferences(NativeGlass.OWN_PREFS, Context.MODE_PRIVATE)

    /** The script the wallpaper page gets when a load of it finishes. */
    private fun finished(): String {
        val web = Web.make(app, true)
        shadowOf(web).webViewClient.onPageFinished(web, "https://pelvilor.com/preflight/")
        return shadowOf(web).lastEvaluatedJavascript
    }

    /** A new app run: the merge not yet given. */
    @Before fun newRun() {
        Runes::class.java.getDeclaredField("given").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test fun theGlassDrawsItsRuneFromTheStoredRunesAndSeed() {
        val page = Records.Bridge(app)
        page.put(You.SEED, """{"seed":12}""")
        val nat = Phone.engine().let { e -> e.javaClass.getDeclaredField("nat").apply { isAccessible = true }.get(e)!! }
        val you = nat.javaClass.getDeclaredField("scene").apply { isAccessible = true }.get(nat).let { (it as Scene).you }
        val seedAlone = you.code
        page.put("fc.icons.v1", """{"fig":["00,44,88","20,24"]}""")
        val withFigures = you.code
        assertEquals(2, you.n)
        page.put(You.SEED, """{"seed":13}""")
        assertEquals(3, setOf(seedAlone, withFigures, you.code).size)
        page.put(You.SEED, """{"seed":12}""")
        assertEquals(withFigures, you.code)
    }

    @Test fun thePhonesSeedGoesIntoThePageOnce() {
        Records.Bridge(app).put(You.SEED, """{"set":{"ends":"round"}}""")
        Phone.engine().onDestroy() // the glass draws its "you" from a seed of the phone's own
        val seed = own.getLong(NativeGlass.OWN_SEED, -1)
        val merge = finished()
        assertTrue(merge, merge.contains("o.seed=$seed;") && merge.contains("\"${You.SEED}\"") && merge.contains("location.reload()"))
        assertEquals(Web.boot(false), finished())
    }

    @Test fun nothingPendingGivesTheBootScript() {
        own.edit().putLong(NativeGlass.OWN_SEED, 7).commit()
        Records.Bridge(app).put(You.SEED, """{"seed":12}""")
        assertEquals(Web.boot(false), finished()) // the page has its seed
        Records.Bridge(app).put(You.SEED, "")
        own.edit().clear().commit()
        assertEquals(Web.boot(false), finished()) // the phone has none of its own
        own.edit().putLong(NativeGlass.OWN_SEED, 7).commit()
        assertTrue(finished().contains("o.seed=7;"))
    }
}
