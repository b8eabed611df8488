package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

// SKELETON: to be filled (issue 4).
class ProcessCameraProvider private constructor() {
    fun hasCamera(selector: CameraSelector): Boolean = TODO()
    fun unbindAll() { TODO() }
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, useCase: Any) { TODO() }

    interface Future<V> { fun addListener(listener: Runnable, executor: Executor); fun get(): V }

    companion object {
        @JvmStatic fun getInstance(c: Context): Future<ProcessCameraProvider> = TODO()
    }
}
