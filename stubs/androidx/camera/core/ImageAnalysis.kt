// A stand-in for CameraX (the camera is a device, and no reachable registry serves CameraX).
package androidx.camera.core

import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Lends a bound camera's frames, RGBA_8888 at the resolution strategy's bound size, to the analyzer
 * on its executor. Only the latest frame counts: while one is still open, newer ones are dropped.
 *
 * The pictures are made up: the front camera sees magenta and the rear one green, under a diagonal
 * ramp that moves with the frame count, so the cameras and the frames can be told apart.
 */
class ImageAnalysis private constructor(private val size: Size, rotation: Int) {
    /** The Surface.ROTATION_* the frames are shown at, which rotationDegrees follows */
    @Volatile var targetRotation: Int = rotation

    fun interface Analyzer { fun analyze(image: ImageProxy) }

    @Volatile private var to: Pair<Executor, Analyzer>? = null
    /** A frame is with the analyzer and not yet closed */
    @Volatile private var lent = false
    /** Every frame's pixels, filled again once the previous frame is closed */
    private val pixels = ByteBuffer.allocateDirect(size.width * size.height * 4)
    private val row = ByteArray(size.width * 4)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { to = executor to analyzer }

    /** On the camera's thread: its frame [n], for the analyzer unless the last one is still open */
    internal fun offer(front: Boolean, n: Int) {
        val (ex, an) = to ?: return
        if (lent) return
        lent = true
        pixels.clear()
        for (y in 0 until size.height) {
            for (x in 0 until size.width) {
                val v = ((x + y) / 4 + n * 8 and 127).toByte()
                row[x * 4] = if (front) -1 else v
                row[x * 4 + 1] = if (front) v else -1
                row[x * 4 + 2] = row[x * 4]
                row[x * 4 + 3] = -1
            }
            pixels.put(row)
        }
        pixels.rewind()
        // Sensors sit as on most phones, the rear one turned 90° and the front one 270°; turning
        // the phone turns the front camera's picture the other way, as it faces the other way.
        val deg = targetRotation * 90
        val turn = if (front) (270 + deg) % 360 else (90 - deg + 360) % 360
        val img = object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val rowStride = size.width * 4
                override val buffer = pixels
            })
            override val width = size.width
            override val height = size.height
            override val imageInfo = object : ImageInfo { override val rotationDegrees = turn }
            override fun close() { lent = false }
        }
        // An executor already shut down takes no frame, so none is out.
        try { ex.execute { an.analyze(img) } } catch (_: RejectedExecutionException) { lent = false }
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        private var rotation = 0
        /** The stand-in's cameras give RGBA_8888 only */
        fun setOutputImageFormat(format: Int): Builder = this
        /** The stand-in's cameras keep only the latest frame */
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun setResolutionSelector(selector: ResolutionSelector): Builder { this.selector = selector; return this }
        fun setTargetRotation(rotation: Int): Builder { this.rotation = rotation; return this }
        fun build() = ImageAnalysis(selector?.resolutionStrategy?.boundSize ?: Size(640, 480), rotation)
    }

    companion object {
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
