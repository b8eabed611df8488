package com.pelvilor.windshield.glass

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The music visualizer, and its paused note on battery saver or low battery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HyperTest {
    private val c = RuntimeEnvironment.getApplication()

    /** A phone's screen with the glass at rest. */
    private val stage = object : Stage {
        override fun sphereR() = 400.0
        override fun density() = 1.375f
        override fun screenW() = 540
        override fun screenH() = 1170
        override fun refresh() = 0L
        override fun heading() = 0.0
        override fun leanX() = 0.0
        override fun leanY() = 0.0
        override fun leanMax() = 30.0
        override fun windows() = 0
        override fun windowX(i: Int) = 0.0
        override fun windowY(i: Int) = 0.0
        override fun labelsUp(now: Long) = 0f
        override fun rune(trace: Double, swell: Double, heavy: Double) {}
        override fun calm() = false
    }

    /** Hyper as the engine adds it, shown with music playing, drawn for two seconds; the ink it left. */
    private fun shown(saver: Boolean, low: Boolean): Pair<Hyper, Int> {
        shadowOf(c).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(c.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        val h = Hyper.make(c, {}, { saver }, { low }) as Hyper
        h.shown(true)
        // Drawn on the glass's 1000-unit square, centred on the screen as Picture.draw places it.
        val bmp = Bitmap.createBitmap(540, 1170, Bitmap.Config.ARGB_8888)
        for (t in 0..20) {
            bmp.eraseColor(0)
            val cv = Canvas(bmp).apply { translate(0f, 315f); scale(0.54f, 0.54f) }
            h.draw(cv, stage, 1_000L + t * 100L, true, false)
        }
        val px = IntArray(540 * 1170).also { bmp.getPixels(it, 0, 540, 0, 0, 540, 1170) }
        h.close()
        return h to px.count { it != 0 }
    }

    @Test fun musicBringsUpTheVisualizer() {
        val (h, ink) = shown(saver = false, low = false)
        assertEquals(1.0, h.a, 0.0); assertEquals(0.0, h.note, 0.0)
        assertTrue(ink > 1000)
    }

    @Test fun saverOrLowBatteryShowThePausedNoteInstead() {
        var (h, ink) = shown(saver = true, low = false)
        assertEquals(0.0, h.a, 0.0); assertEquals(1.0, h.note, 0.0)
        assertEquals(Hyper.NOTE_SAVER, h.noteWhy); assertTrue(ink > 100)
        // Low battery reaches Hyper as the engine's saving (Senses counts it) with low set.
        h = shown(saver = true, low = true).first
        assertEquals(0.0, h.a, 0.0); assertEquals(Hyper.NOTE_LOW, h.noteWhy)
    }
}
