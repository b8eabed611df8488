package androidx.camera.core

// SKELETON: to be filled (issue 4).
class CameraSelector private constructor(val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
    }
}
