package androidx.camera.core

import java.nio.ByteBuffer

// SKELETON: to be filled (issue 4).
interface ImageProxy : AutoCloseable {
    interface PlaneProxy { val rowStride: Int; val buffer: ByteBuffer }
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
}

interface ImageInfo { val rotationDegrees: Int }
