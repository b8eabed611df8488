// A stand-in for CameraX (the camera is a device, and no reachable registry serves CameraX).
package androidx.camera.core

import java.nio.ByteBuffer

/** One camera frame lent to the analyzer; closing it lets the camera hand over the next one */
interface ImageProxy : AutoCloseable {
    interface PlaneProxy { val rowStride: Int; val buffer: ByteBuffer }
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
}

/** How far the frame must be turned clockwise to stand upright on the target rotation */
interface ImageInfo { val rotationDegrees: Int }
