package com.pelvilor.windshield

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.service.wallpaper.WallpaperService
import android.view.Surface
import android.view.SurfaceHolder
import org.robolectric.Robolectric

/** A phone's screen as the wallpaper sees it: a SurfaceHolder whose canvas draws into [bitmap]. */
class Phone(val w: Int = 1080, val h: Int = 2340) : SurfaceHolder {
    val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    var posts = 0
    /** The words the last frame wrote. */
    val texts = ArrayList<String>()

    private inner class Glass : Canvas(bitmap) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts.add(text); super.drawText(text, x, y, paint)
        }
    }

    private fun frame(): Canvas { texts.clear(); return Glass() }
    private val screen by lazy { Surface(android.graphics.SurfaceTexture(0)) }

    override fun lockCanvas(): Canvas = frame()
    override fun lockCanvas(dirty: Rect?): Canvas = frame()
    override fun lockHardwareCanvas(): Canvas = frame()
    override fun unlockCanvasAndPost(canvas: Canvas) { posts++ }
    override fun getSurface(): Surface = screen
    override fun getSurfaceFrame() = Rect(0, 0, w, h)
    override fun isCreating() = false
    override fun addCallback(callback: SurfaceHolder.Callback) {}
    override fun removeCallback(callback: SurfaceHolder.Callback) {}
    /** The size the wallpaper last asked its surface to be, if it asked. */
    var asked: IntArray? = null
    override fun setFixedSize(width: Int, height: Int) { asked = intArrayOf(width, height) }
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    @Deprecated("") override fun setType(type: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}

    companion object {
        /** The wallpaper's engine, created, given this screen and shown, as the system does. */
        fun engine(phone: Phone = Phone()): WallpaperService.Engine {
            val e = Robolectric.buildService(WindshieldWallpaper::class.java).create().get().onCreateEngine()
            e.onCreate(phone)
            e.onSurfaceChanged(phone, 0, phone.w, phone.h)
            // isVisible() reads the reported state, which the system sets before it calls back.
            WallpaperService.Engine::class.java.getDeclaredField("mReportedVisible").apply { isAccessible = true }.setBoolean(e, true)
            e.onVisibilityChanged(true)
            return e
        }
    }
}
