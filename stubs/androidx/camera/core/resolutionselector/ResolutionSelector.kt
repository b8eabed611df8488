package androidx.camera.core.resolutionselector

import android.util.Size

// SKELETON: to be filled (issue 4).
class ResolutionSelector private constructor() {
    class Builder {
        fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = this
        fun build(): ResolutionSelector = TODO()
    }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object { const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2 }
}
