/*
 * Holds the camera settings in two roles. A caller fills a no-argument instance with what it would
 * like. The secondary constructor copies that into the config used at startup: it takes the lens
 * facing from the chosen camera's features, caps the maximum zoom by the camera's digital zoom
 * and, when asked, snaps the preview size to 4:3 or 16:9. Neither constructor sets frameSize;
 * setFrameSize fills it in later.
 */
package io.anyline2.camera

import android.content.Context
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Camera settings. A caller builds the preferred config; setUpCamera builds the restricted one for
 * startup from it and the chosen camera's features. Unset doubles are NaN, an unset zoom ratio 0.
 */
class CameraConfig() {
    var lensFacing = CameraFeatures.LensFacing.BACK
    var fallbackLensFacings: List<CameraFeatures.LensFacing> = emptyList()
    /**
     * 0 is the unset value here; CameraFeaturesX.findDesiredCamera treats only ratios strictly
     * between 0 and 1 as a request for the ultra-wide camera.
     */
    var zoomRatio = 0.0
    var maxZoomRatio = Double.NaN
    var focalLength = Double.NaN
    var maxFocalLength = Double.NaN
    var previewSize = CameraSize(1280, 720)
    var restrictPreviewRatios = false
    var isZoomGestureEnabled = true
    var isFocusOnTouchEnabled = true
    var isTapToFocusEnabled = true
    var tapToFocusTimeoutMs = 3000
    var isFocusRegionEnabled = true
    var isAutoExposureRegionEnabled = true
    var isFocusModeAuto = true
    var isFlipFramesLeftRightEnabled = false
    var isFlipFramesTopBottomEnabled = false

    /** The size of the frames, upright. */
    var frameSize: CameraSize? = null
        private set

    /** The restricted config for startup: the preferred settings on the chosen camera. */
    constructor(
        context: Context,
        preferred: CameraConfig,
        features: CameraFeatures?,
        viewWidth: Int,
        viewHeight: Int
    ) : this() {
        // The preferred facing is used only when no features are given.
        lensFacing = features?.lensFacing ?: preferred.lensFacing
        fallbackLensFacings = preferred.fallbackLensFacings
        zoomRatio = preferred.zoomRatio
        val maxDigitalZoom = (features as? CameraFeatures2)?.maxDigitalZoom?.toDouble()
        // The negated comparison also holds when the preferred maximum is NaN, so an unset or too
        // large maximum takes the camera's: preferred 10 against a camera's 8 gives 8, preferred 2
        // gives 2. Without camera2 features the preferred value is kept.
        maxZoomRatio = if (maxDigitalZoom != null && !(preferred.maxZoomRatio <= maxDigitalZoom)) {
            maxDigitalZoom
        } else {
            preferred.maxZoomRatio
        }
        focalLength = preferred.focalLength
        maxFocalLength = preferred.maxFocalLength
        previewSize = if (preferred.restrictPreviewRatios) snapRatio(preferred.previewSize) else preferred.previewSize
        restrictPreviewRatios = preferred.restrictPreviewRatios
        isZoomGestureEnabled = preferred.isZoomGestureEnabled
        isFocusOnTouchEnabled = preferred.isFocusOnTouchEnabled
        isTapToFocusEnabled = preferred.isTapToFocusEnabled
        tapToFocusTimeoutMs = preferred.tapToFocusTimeoutMs
        isFocusRegionEnabled = preferred.isFocusRegionEnabled
        isAutoExposureRegionEnabled = preferred.isAutoExposureRegionEnabled
        isFocusModeAuto = preferred.isFocusModeAuto
        isFlipFramesLeftRightEnabled = preferred.isFlipFramesLeftRightEnabled
        isFlipFramesTopBottomEnabled = preferred.isFlipFramesTopBottomEnabled
    }

    fun setFrameSize(size: CameraSize) {
        frameSize = size
    }

    /** The size with its long side kept and its short side set to 4:3 or 16:9, whichever is nearer. */
    private fun snapRatio(size: CameraSize): CameraSize {
        val longSide = max(size.width, size.height)
        val ratio = longSide.toDouble() / min(size.width, size.height)
        // Ties go to 4:3. Worked: 1000x1900 has ratio 1.9, which is 0.12 from 16:9 against 0.57
        // from 4:3, so the short side becomes 1900 / 1.778, rounded to 1069. 1400x1000 has ratio
        // 1.4 and becomes 1400x1050.
        val snapped = if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) 4.0 / 3.0 else 16.0 / 9.0
        val shortSide = (longSide / snapped).roundToInt()
        // The orientation of the input is kept: a portrait size stays portrait.
        return if (size.width >= size.height) CameraSize(longSide, shortSide) else CameraSize(shortSide, longSide)
    }
}
