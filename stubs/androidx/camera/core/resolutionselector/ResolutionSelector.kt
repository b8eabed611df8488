// A stand-in for CameraX (the camera is a device, and no reachable registry serves CameraX).
package androidx.camera.core.resolutionselector

import android.util.Size

/** The frame size asked of the camera; the stand-in's cameras give the strategy's bound size */
class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var strategy: ResolutionStrategy? = null
        fun setResolutionStrategy(strategy: ResolutionStrategy): Builder { this.strategy = strategy; return this }
        fun build() = ResolutionSelector(strategy)
    }
}

/** The wanted size and what to do when a camera lacks it; the stand-in's cameras have every size */
class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object { const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2 }
}
