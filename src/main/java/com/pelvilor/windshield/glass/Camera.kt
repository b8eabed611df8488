package com.pelvilor.windshield.glass

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.Surface

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The phone's camera as a live picture for the glasses.
 *
 * CameraX hands RGBA frames to [take] on its own thread; the newest one is kept as a bitmap and
 * drawn by [paint], turned, optionally mirrored and scaled to fill the surface. [close] stops the
 * stream and frees the bitmaps.
 */
class Camera(
    private val c: Context,
    /** Posts to the main looper, where CameraX is bound and the callbacks run */
    private val main: Handler,
    /** Called on the main looper when a new frame is ready to be painted */
    private val drew: () -> Unit,
    /** The camera cannot be used — no permission, no provider, or no camera to open */
    private val failed: () -> Unit,
) : Lens.Cam, Shown {

    /**
     * Two bitmaps, because frames are filled and drawn on different threads: the analyzer fills
     * [back] and [paint] draws [front]; when a frame is done they swap, under [lock].
     *
     * Each bitmap is sized to the frame as it comes from CameraX, not the rotated one; rotation is
     * left to the matrix in [paint].
     */
    private var front: Bitmap? = null
    private var back: Bitmap? = null
    /** The frame's rows gathered without their padding, for a row stride that pads */
    private var packed: ByteBuffer? = null
    /** One row at a time, copied out of the camera's buffer */
    private var row: ByteArray? = null
    private var rot = 0
    /** Guards [front], [back], [rot] and the scratch buffers, which the analyzer and the painter share */
    private val lock = Any()

    /** A lifecycle of our own to bind CameraX to */
    private var owner: Owner? = null
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var exec: ExecutorService? = null
    /** Bumped on every open and close; frames and callbacks from an older generation are dropped */
    @Volatile private var gen = 0
    /** When the last frame was taken, for the [FRAME_MS] throttle */
    private var lastAt = 0L

    override fun open(rear: Boolean) {
        // Closing first means a second open never leaves two bindings or two executors running.
        close()
        val mine = ++gen
        if (c.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission is not requested here; without it the camera simply fails.
            main.post { failed() }
            return
        }
        val future = try { ProcessCameraProvider.getInstance(c) } catch (e: Exception) {
            Log.w("Windshield", "native glass: no camera provider", e); main.post { failed() }; return
        }
        // The provider is bound on the main looper.
        future.addListener({
            // A listener from an earlier open is ignored once gen has moved on.
            if (mine != gen) return@addListener
            try { bind(future.get(), rear, mine) } catch (e: Exception) {
                // close() bumps gen, so frames still queued from this failed bind are dropped.
                Log.w("Windshield", "native glass: the camera didn't open", e); close(); failed()
            }
        }, { main.post(it) })
    }

    private fun bind(p: ProcessCameraProvider, rear: Boolean, mine: Int) {
        provider = p
        var sel = if (rear) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
        val other = if (rear) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // Falls back to the other camera when the asked-for one is missing.
        if (!p.hasCamera(sel)) { if (p.hasCamera(other)) sel = other else throw IllegalStateException("no camera") }

        val ia = ImageAnalysis.Builder()
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            // Keep only the newest frame; an older one shows what is no longer there.
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
                    )
                    .build()
            )
            .setTargetRotation(screen())
            .build()

        // One daemon thread runs take serially, so packed, row and lastAt are written by one thread
        // at a time. The thread does not keep the process alive.
        val e = Executors.newSingleThreadExecutor { r -> Thread(r, "fcw-camera").apply { isDaemon = true } }
        exec = e
        analysis = ia
        ia.setAnalyzer(e) { img -> take(img, mine) }

        val o = Owner(); owner = o
        // RESUMED lets the stream start as soon as it is bound; DESTROYED in close ends it.
        o.reg.currentState = Lifecycle.State.RESUMED
        // The provider is shared across the process, so any earlier binding is removed before this
        // one.
        p.unbindAll()
        p.bindToLifecycle(o, sel, ia)
    }

    /**
     * With no display to ask, the rotation defaults to ROTATION_0.
     */
    private fun screen(): Int = try {
        c.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).rotation
    } catch (_: Exception) { Surface.ROTATION_0 }

    /** The phone was turned, so the analysis follows the screen's rotation */
    fun turned() { analysis?.targetRotation = screen() }

    /** On the camera thread: copies one frame into [back] and swaps it to the front */
    private fun take(img: ImageProxy, mine: Int) {
        try {
            // Every early return still reaches finally and closes the image; CameraX delivers no
            // further frames until it is closed.
            if (mine != gen) return
            // Frames closer together than FRAME_MS are thrown away.
            val now = SystemClock.uptimeMillis()
            // lastAt is only touched on the single camera thread. A FRAME_MS of 48 allows about 20
            // frames a second.
            if (now - lastAt < FRAME_MS) return
            lastAt = now

            val plane = img.planes[0]
            val pw = img.width; val ph = img.height
            val rowStride = plane.rowStride
            val buf = plane.buffer

            // The bitmap being filled, sized to this frame. It is taken out of back under the lock,
            // so it is this thread's alone until the swap: no close can recycle it mid-copy.
            var bmp = synchronized(lock) { if (mine != gen) return; back.also { back = null } }
            if (bmp == null || bmp.width != pw || bmp.height != ph) {
                bmp?.recycle()
                bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
            }
            // copyPixelsFromBuffer reads from the buffer's current position, so it starts again at
            // zero.
            buf.rewind()
            val rowBytes = pw * 4 // RGBA_8888: four bytes a pixel
            if (rowStride == rowBytes) {
                bmp!!.copyPixelsFromBuffer(buf) // no padding: the buffer goes in as it is
            } else {
                // The rows are padded, so they are packed one by one before the copy.
                val need = pw * ph * 4
                var p0 = packed
                if (p0 == null || p0.capacity() != need) {
                    p0 = ByteBuffer.allocateDirect(need)
                    packed = p0
                }
                var r0 = row
                if (r0 == null || r0.size != rowBytes) {
                    r0 = ByteArray(rowBytes)
                    row = r0
                }
                p0.clear()
                for (y in 0 until ph) {
                    // Only rowBytes are read from each row, so the padding after every row is
                    // never copied.
                    buf.position(y * rowStride)
                    buf.get(r0, 0, rowBytes)
                    p0.put(r0)
                }
                p0.flip()
                bmp!!.copyPixelsFromBuffer(p0)
            }

            synchronized(lock) {
                // The generation is checked again under the lock because close() may have run
                // while the copy was in progress; a frame from an older generation never reaches
                // front, and its bitmap, which no drop() saw, is freed here.
                if (mine != gen) { bmp.recycle(); return } // closed while its picture was being copied
                // The old front becomes the next frame's back. The rotation is stored with its
                // frame, so paint always turns a bitmap by that bitmap's own rotation.
                val was = front; front = bmp; back = was; rot = img.imageInfo.rotationDegrees
            }
            main.post { if (mine == gen) drew() }
        } catch (e: Exception) { Log.w("Windshield", "native glass: a camera frame", e) }
        finally { img.close() }
    }

    override fun close() {
        // gen is bumped first, so frames in flight and drew() callbacks already posted see the new
        // generation.
        ++gen
        val p = provider; val e = exec
        exec = null; analysis = null
        if (p != null) try { p.unbindAll() } catch (e2: Exception) { Log.w("Windshield", "native glass: unbinding the camera", e2) }
        owner?.reg?.currentState = Lifecycle.State.DESTROYED
        owner = null
        if (e != null) {
            // The bitmaps are freed on the camera thread, queued after any frame still in flight.
            // The one a frame is filling is out of back, so no drop() frees it mid-copy.
            try { e.execute { drop() } } catch (ex: Exception) { drop() }
            e.shutdown()
        } else drop()
    }

    private fun drop() {
        synchronized(lock) { front?.recycle(); back?.recycle(); front = null; back = null; packed = null; row = null }
    }

    /** Draws the newest frame to fill [w] x [h]; false when there is none to draw */
    override fun paint(c: Canvas, w: Int, h: Int, flip: Boolean, p: Paint): Boolean {
        synchronized(lock) {
            val f = front ?: return false
            if (f.isRecycled) return false
            val turned = rot % 180 != 0
            val fw = if (turned) f.height else f.width
            val fh = if (turned) f.width else f.height
            // maxOf fills the surface and crops the overflow rather than fitting inside it. For
            // example, rot 90 with a 1280x720 bitmap gives fw 720 and fh 1280; on a 640x480
            // surface s = max(0.889, 0.375) = 0.889, so the width fits and the height is cut.
            val s = maxOf(w / fw.toFloat(), h / fh.toFloat())
            matrix.reset()
            // One matrix and one draw: centre the frame, turn it, mirror it if asked, scale it to
            // fill, and move it to the middle of the surface.
            matrix.postTranslate(-f.width / 2f, -f.height / 2f)
            matrix.postRotate(rot.toFloat())
            // Mirroring comes after the turn, so it flips across the screen's vertical axis, not
            // the frame's.
            if (flip) matrix.postScale(-1f, 1f)
            matrix.postScale(s, s)
            matrix.postTranslate(w / 2f, h / 2f)
            c.drawBitmap(f, matrix, p)
            return true
        }
    }

    /**
     * Reused for every paint and only touched under the lock.
     */
    private val matrix = Matrix()

    private class Owner : LifecycleOwner {
        val reg = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = reg
    }

    companion object {
        /** The shortest gap between two frames taken from the camera, in milliseconds */
        const val FRAME_MS = 48L

        /** Anti-aliased, filtered, and coloured by [cssFilter] */
        val PAINT = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(cssFilter())
        }

        /**
         * The colour chain behind [PAINT], each stage its own matrix, applied in order: a tinted
         * grey, a second tint, a gain of 0.42, then a contrast of 1.15 about mid-grey.
         */
        fun cssFilter(): ColorMatrix {
            val grey = ColorMatrix(floatArrayOf(
                0.40945f, 0.53640f, 0.05415f, 0f, 0f,
                0.15945f, 0.78640f, 0.05415f, 0f, 0f,
                0.15945f, 0.53640f, 0.30415f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            ))
            grey.postConcat(ColorMatrix(floatArrayOf(
                0.92716f, 0.09228003f, 0.02268f, 0f, 0f,
                0.04188001f, 0.96231997f, 0.020160004f, 0f, 0f,
                0.03264001f, 0.06408f, 0.89572f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )))
            val gt = ColorMatrix()
            gt.setScale(0.42f, 0.42f, 0.42f, 1f)
            grey.postConcat(gt)
            // f = -0.075 × 255 = -19.125, so mid-grey stays in place: 127.5 × 1.15 − 19.125 =
            // 127.5.
            val f = (1f - 1.15f) / 2f * 255 // contrast(1.15): the intercept that keeps mid-grey in place
            grey.postConcat(ColorMatrix(floatArrayOf(
                1.15f, 0f, 0f, 0f, f,
                0f, 1.15f, 0f, 0f, f,
                0f, 0f, 1.15f, 0f, f,
                0f, 0f, 0f, 1f, 0f,
            )))
            return grey
        }
    }
}
