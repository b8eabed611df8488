package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

// SKELETON: to be filled (issue 4).
class ImageAnalysis private constructor() {
    var targetRotation: Int = 0

    fun interface Analyzer { fun analyze(image: ImageProxy) }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { TODO() }

    class Builder {
        fun setOutputImageFormat(format: Int): Builder = this
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun setResolutionSelector(selector: ResolutionSelector): Builder = this
        fun setTargetRotation(rotation: Int): Builder = this
        fun build(): ImageAnalysis = TODO()
    }

    companion object {
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
