// A stand-in for CameraX (the camera is a device, and no reachable registry serves CameraX).
package androidx.camera.core

/** Which of the phone's cameras to open: the one on the back or the one beside the screen */
class CameraSelector private constructor(val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
    }
}
