// Stand-in for CameraX (androidx.camera.core.resolutionselector), which is not served here: only
// the members this project calls.
package androidx.camera.core.resolutionselector

import android.util.Size

/**
 * Keeps only a numeric ratio; CameraX's strategy holds an AspectRatio constant and a fallback
 * rule, and this stub drops the rule.
 */
class AspectRatioStrategy private constructor(internal val ratio: Double) {
    companion object {
        val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(4.0 / 3.0)
        val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(16.0 / 9.0)
    }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(
    val aspectRatioStrategy: AspectRatioStrategy?,
    val resolutionStrategy: ResolutionStrategy?
) {
    class Builder {
        private var aspectRatioStrategy: AspectRatioStrategy? = null
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { aspectRatioStrategy = strategy }
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { resolutionStrategy = strategy }
        fun build() = ResolutionSelector(aspectRatioStrategy, resolutionStrategy)
    }
}
