/*
 * Declares the contract every camera controller fulfils and the state they share: the preferred
 * and in-use configs, the chosen camera's features, and the two listeners through which opening,
 * errors, preview sizes and frames are reported. Subclasses report through reportCameraOpened and
 * reportCameraError, so a missing listener is tolerated.
 */
package io.anyline2.camera

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/** The events a camera controller reports. */
interface CameraOpenListener {
    fun onCameraOpened()
    fun onCameraError(e: Exception)
    fun onPreviewSizeChanged(width: Int, height: Int)
}

/**
 * Base of the camera controllers. preferredCameraConfig is what the caller asks for; cameraConfig is
 * the config in use, replaced by the restricted one once a camera is chosen.
 */
abstract class CameraController(val preferredCameraConfig: CameraConfig) {
    lateinit var previewView: View
    /**
     * Starts as the very same object as preferredCameraConfig, so edits to either show in both
     * until a subclass replaces it.
     */
    var cameraConfig: CameraConfig = preferredCameraConfig
    var cameraFeatures: CameraFeatures? = null
    var listener: CameraOpenListener? = null
    var imageListener: ImageListener? = null
    var currentZoomLevel: Double = 0.0

    /**
     * Does nothing when no listener is set.
     */
    fun reportCameraOpened() {
        listener?.onCameraOpened()
    }

    fun reportCameraError(e: Exception) {
        listener?.onCameraError(e)
    }

    /** The camera's focal length. */
    fun getFocalLength(): Double = getCurrentFocalLength()

    abstract fun openCameraInBackground(context: Context)
    /**
     * In the tests this returns false and reports an error again when no camera fits, and true
     * once a camera is open.
     */
    abstract fun openCameraInBackgroundSuccessfully(context: Context): Boolean
    abstract fun onDisplayOrientationChanged(newOrientation: Int)
    abstract fun releaseCamera()
    abstract fun releaseCameraAndPreview()
    abstract fun releaseCameraInBackground()
    abstract fun onTouchEvent(event: MotionEvent): Boolean
    abstract fun callAutoFocus()
    abstract fun setFocusRegionToCutouts(context: Context, cutoutRectList: List<Rect>)
    abstract fun setFlashOn(isOn: Boolean)
    abstract fun setupZoomHandler(view: View?)
    abstract fun setFocalLength(focalLength: Double)
    abstract fun setZoomRatio(zoomLevelRatio: Double)
    abstract fun setMaxFocalLength(maxFocalLength: Double)
    abstract fun setMaxZoomRatio(maxZoomRatio: Double)
    abstract fun getZoomRatio(): Double
    abstract fun getCurrentFocalLength(): Double
    abstract fun getCameraLensFacing(): CameraFeatures.LensFacing
    abstract fun getCameraOrientation(): CameraOrientation
}
