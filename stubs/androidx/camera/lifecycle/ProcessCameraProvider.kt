// A stand-in for CameraX (the camera is a device, and no reachable registry serves CameraX).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

/**
 * The phone's cameras, one set for the process: a rear and a front one. A bound camera runs on its
 * own daemon thread at about 30 frames a second and offers each frame to its analysis while the
 * owner's lifecycle is at least STARTED, until it is unbound or the lifecycle is DESTROYED.
 */
class ProcessCameraProvider private constructor() {
    /** The bound cameras' threads */
    private val running = mutableListOf<Thread>()

    /** Both cameras exist on the stand-in phone */
    fun hasCamera(selector: CameraSelector): Boolean = true

    fun unbindAll() = synchronized(running) { running.forEach { it.interrupt() }; running.clear() }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, useCase: ImageAnalysis) {
        // The state is read on the camera's thread, so through the lifecycle's thread-safe flow.
        val state = owner.lifecycle.currentStateFlow
        val t = Thread({
            // unbindAll interrupts the thread, which ends it.
            val me = Thread.currentThread()
            var n = 0
            try {
                while (state.value != Lifecycle.State.DESTROYED) {
                    Thread.sleep(FRAME_MS)
                    if (me.isInterrupted) break
                    if (state.value.isAtLeast(Lifecycle.State.STARTED)) useCase.offer(selector.front, n++)
                }
            } catch (_: InterruptedException) {}
        }, "camera").apply { isDaemon = true }
        synchronized(running) { running += t }
        t.start()
    }

    /** The provider once it is ready; the stand-in's is ready at once */
    interface Future<V> { fun addListener(listener: Runnable, executor: Executor); fun get(): V }

    companion object {
        /** About 30 frames a second */
        private const val FRAME_MS = 33L
        private val one = ProcessCameraProvider()

        @JvmStatic fun getInstance(c: Context): Future<ProcessCameraProvider> = object : Future<ProcessCameraProvider> {
            override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            override fun get() = one
        }
    }
}
