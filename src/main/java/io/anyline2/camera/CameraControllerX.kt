/*
 * Drives a CameraX camera for a scanning view: it binds a Preview use case and an ImageAnalysis
 * use case to the lifecycle owner, and passes each analysed frame to the image listener.
 * setUpCamera does the work for both open methods. It obtains the provider, picks a camera through
 * CameraFeaturesX, builds the restricted cameraConfig and the gesture detectors, builds and binds
 * the use cases, and then applies the zoom settings. The fields camera, preview, imageAnalysis and
 * cameraProvider are shared by focus, zoom, torch, camera switching and release. releaseCamera
 * nulls them, so those calls do nothing until setUpCamera runs again.
 */
package io.anyline2.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import io.anyline2.di.camera.CameraXProvider
import io.anyline2.model.AnylineArgbImage
import io.anyline2.model.AnylineYuvImage
import io.anyline2.util.DimensUtil

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CameraControllerX(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    preferredCameraConfig: CameraConfig
) : CameraController(preferredCameraConfig) {
    companion object {

        /**
         * setUpCamera compares the display's long/short ratio with both constants. For example,
         * 2400x1080 gives 2.22, which is nearer 16/9, so the 16:9 strategy is used; 1024x768 gives
         * 1.333, so 4:3 is used. A tie also picks 4:3 because the test uses <=.
         */
        private const val ASPECT_RATIO_4_3 = 4.0 / 3.0
        private const val ASPECT_RATIO_16_9 = 16.0 / 9.0
    }

    /**
     * Assigning the inherited previewView inside apply makes it the same view as
     * cameraXPreviewView from construction on, so code reading previewView sees this PreviewView.
     */
    private val cameraXPreviewView = PreviewView(context).apply {
        previewView = this
    }
    /**
     * Obtained in setUpCamera and shut down in releaseCamera; frames are analysed on this
     * executor.
     */
    private var analyzerExecutor: ExecutorService? = null
    /**
     * One analyzer instance is reused across every binding, so its reusable bitmap survives camera
     * switches.
     */
    private val imageAnalyzer = ImageAnalyzer()

    /**
     * Rectangles whose centers become the metering points in callAutoFocus; they are replaced as a
     * whole by setFocusRegionToCutouts.
     */
    private val focusRegions = mutableListOf<Rect>() // cutoutAreas
    /**
     * Upper cap applied by applyZoomRatio; null means only the camera's own range limits the
     * ratio.
     */
    private var maxZoom : Float? = null;

    /**
     * Set in setUpCamera to sensor diagonal times the last available focal length, e.g. diagonal
     * 8.0 and focal 4.0 give 32, so setFocalLength(16) yields a zoom level of 2; it stays 0 when
     * CameraFeatures2 lacks the needed data.
     */
    private var focalScale: Float = 0.0f // To calculate a zoom Ratio from the currentFocalLength

    /**
     * Created only when both focus-on-touch and tap-to-focus are enabled; while null, onTouchEvent
     * skips taps.
     */
    private var tapDetector: GestureDetector? = null
    /**
     * Set through setupZoomHandler; null disables pinch zoom.
     */
    private var zoomDetector: ScaleGestureDetector? = null

    /**
     * CameraSelector lens constant of the bound camera; for LENS_FACING_EXTERNAL the rotation
     * stays at ROTATION_0 and frame sizes are not swapped in portrait.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK

    /**
     * Built once in setUpCamera and rebound unchanged by switchCamera, so preview settings carry
     * over to a switched camera.
     */
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null

    /**
     * Assigned in setUpCamera before the zoom detector exists, so switchCamera can rely on it
     * being initialised.
     */
    private lateinit var cameraManager: CameraManager
    /**
     * The currently bound camera; null before setup and after release, which turns focus, zoom and
     * torch calls into no-ops.
     */
    internal var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null


    /**
     * Observer for camera state changes that forwards events to the CameraController listeners
     */
    private val cameraStateObserver: (CameraState) -> Unit = { cameraState ->
        when (cameraState.type) {
            // Only OPEN produces a callback; an error attached to any state type is reported after
            // the when, wrapped as an Exception of its cause.
            CameraState.Type.CLOSED -> {
                // nothing to do
            }
            CameraState.Type.CLOSING -> {
                // nothing to do
            }
            CameraState.Type.OPENING -> {
                // nothing to do
            }
            CameraState.Type.OPEN -> reportCameraOpened()
            CameraState.Type.PENDING_OPEN -> {
                // camera not opened yet, nothing to do
            }
        }
        cameraState.error?.let { reportCameraError(Exception(it.cause)) }
    }


    /**
     * Runs setUpCamera in a coroutine on the owner's lifecycleScope, so it is cancelled with the
     * lifecycle; failures go to reportCameraError instead of being thrown.
     */
    @ExperimentalCameraProviderConfiguration
    override fun openCameraInBackground(context: Context) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                setUpCamera(context)
            } catch (e: Exception) {
                reportCameraError(e)
            }

        }
    }
    /**
     * runBlocking blocks the calling thread until setUpCamera has finished, including awaiting the
     * provider future; it returns false only after the error has been reported.
     */
    @ExperimentalCameraProviderConfiguration
    override fun openCameraInBackgroundSuccessfully(context: Context): Boolean {
        return runBlocking {
            try {
                setUpCamera(context)
                true
            } catch (e: Exception) {
                reportCameraError(e)
                false
            }
        }
    }

    /**
     * Returns early when no previewView exists or the view is not attached to a display; both use
     * cases get the same rotation so analysed frames match the preview.
     */
    override fun onDisplayOrientationChanged(newOrientation: Int) {
        previewView?.let { previewView ->
            val display = previewView.display ?: return

            val isPortrait = (newOrientation == Configuration.ORIENTATION_PORTRAIT)

            val targetRotation = if (lensFacing == CameraSelector.LENS_FACING_EXTERNAL) {
                // External cameras keep the natural rotation
                Surface.ROTATION_0
            } else {
                display.rotation
            }

            preview?.targetRotation = targetRotation
            imageAnalysis?.targetRotation = targetRotation

            // Recomputes the frame size for the new orientation, since portrait swaps width and
            // height.
            updatePreviewSize(isPortrait)

            // Trigger a layout to apply the new dimensions of the PreviewView
            previewView.parent.requestLayout()
        }
    }


    /**
     * Unbinds first so no new frames arrive, removes the analyzer, and then stops the executor,
     * waiting up to one second for a running analyze call to end.
     */
    override fun releaseCamera() {
        cameraProvider?.unbindAll()
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        analyzerExecutor?.shutdownNow()
        analyzerExecutor?.awaitTermination(1, TimeUnit.SECONDS)
        analyzerExecutor = null
        preview = null
        camera = null
    }

    /**
     * Delegates to releaseCamera; there is no separate preview handling.
     */
    override fun releaseCameraAndPreview() {
        releaseCamera()
    }

    /**
     * Also delegates to releaseCamera and does not switch threads.
     */
    override fun releaseCameraInBackground() {
        releaseCamera()
    }


    /**
     * Both detectors see every event, but the tap detector's result overwrites the zoom
     * detector's, so the return value reflects the zoom detector only when no tap detector exists.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var eventHandled = false
        zoomDetector?.let {
            eventHandled = it.onTouchEvent(event)
        }

        tapDetector?.let {
            eventHandled = it.onTouchEvent(event)
        }
        return eventHandled
    }


    /**
     * Meters continuously on the centers of the focus regions; for example, Rect(100,200,300,400)
     * gives the point (200,300). With no regions it uses the view center. The points are mapped
     * through the PreviewView factory into sensor coordinates.
     */
    override fun callAutoFocus() {
        val factory = cameraXPreviewView.meteringPointFactory
        val targetPoints = focusRegions.map {
            PointF(it.exactCenterX(), it.exactCenterY())
        }.toMutableList()
        if (targetPoints.isEmpty()) {
            targetPoints += PointF(cameraXPreviewView.width / 2f, cameraXPreviewView.height / 2f)
        }
        startFocusMetering(targetPoints.map { meteringPoint ->
            factory.createPoint(meteringPoint.x, meteringPoint.y)
        }, true)
    }

    /**
     * Does nothing without a config or a camera, or when neither focus nor exposure regions are
     * enabled; an empty list falls back to the view center in callAutoFocus.
     */
    override fun setFocusRegionToCutouts(context: Context, cutoutRectList: List<Rect>) {
        val cameraConfig = cameraConfig ?: return
        if (camera == null || (!cameraConfig.isFocusRegionEnabled && !cameraConfig.isAutoExposureRegionEnabled)) {
            return
        }
        synchronized(focusRegions) {
            focusRegions.clear()
            focusRegions += cutoutRectList
        }
        callAutoFocus()
    }


    /**
     * Has no effect when no camera is bound.
     */
    override fun setFlashOn(isOn: Boolean) {
        camera?.cameraControl?.enableTorch(isOn)
    }

    /**
     * Passing null removes pinch-zoom handling.
     */
    override fun setupZoomHandler(view: View?) {
        zoomDetector = view?.let { ScaleGestureDetector(it.context, ZoomGestureListener()) }
    }

    /**
     * Divides focalScale by the requested focal length, e.g. 32 / 8.0 gives 4; with focalScale 0
     * the result is always 0.
     */
    override fun setFocalLength(focalLength: Double) {
        currentZoomLevel = focalScale / focalLength
    }


    /**
     * The ratio is capped by maxZoom inside applyZoomRatio.
     */
    override fun setZoomRatio(zoomLevelRatio: Double) {
        applyZoomRatio(zoomLevelRatio.toFloat())
    }

    override fun setMaxFocalLength(maxFocalLength: Double) {
        // not supported
    }

    /**
     * Stores only the cap; the current zoom is not changed until the next applyZoomRatio call.
     */
    override fun setMaxZoomRatio(maxZoomRatio: Double) {
        maxZoom = maxZoomRatio.toFloat()
    }

    /**
     * Reads the current value of the zoom LiveData; it returns 1.0 when no camera is bound or no
     * zoom state has been posted yet.
     */
    override fun getZoomRatio(): Double {
        return camera?.cameraInfo?.zoomState?.value?.zoomRatio?.toDouble() ?: 1.0;
    }

    /**
     * Uses the first entry of the Camera2 focal length array; without a camera, or with an empty
     * array, it returns 0.0.
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun getCurrentFocalLength(): Double {
        val characteristics = camera?.let { Camera2CameraInfo.from(it.cameraInfo) }
        val focalLengths =
            characteristics?.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?: floatArrayOf(0.0f)
        return focalLengths.firstOrNull()?.toDouble() ?: 0.0
    }

    /**
     * UNDEFINED until setUpCamera or switchCamera has stored cameraFeatures.
     */
    override fun getCameraLensFacing(): CameraFeatures.LensFacing {
        val cameraFeatures = cameraFeatures ?: return CameraFeatures.LensFacing.UNDEFINED
        return cameraFeatures.lensFacing
    }

    /**
     * Derived from the analysis use case's target rotation, so it follows
     * onDisplayOrientationChanged.
     */
    override fun getCameraOrientation(): CameraOrientation {
        val analysis = imageAnalysis ?: return CameraOrientation.NONE
        return CameraOrientation.fromSurfaceRotation(analysis.targetRotation)
    }


    /**
     * Only the upper bound is applied here; for example, with maxZoom 4 a request of 6 becomes 4,
     * while values below the camera minimum pass through unchanged.
     */
    private fun applyZoomRatio(zoomRatio: Float) {
        var targetZoomRatio = zoomRatio

        @Suppress("LiftReturnOrAssignment")
        if (maxZoom != null && targetZoomRatio > maxZoom!!) {
            targetZoomRatio = maxZoom!!
        }

        camera?.cameraControl?.setZoomRatio(targetZoomRatio)
    }

    /**
     * AWB is always metered; AF is added for taps, or for auto-focus calls when focus mode is
     * auto; AE is added when exposure regions are enabled. The flags are distinct bits, so adding
     * them combines them.
     */
    private fun startFocusMetering(points: List<MeteringPoint>, autoFocus: Boolean) {
        val camera = camera ?: return
        if (points.isEmpty()) {
            return
        }

        // Continuous focusing without auto focus mode skips the focus flag
        val focusEnabledFlag =
            if (!autoFocus || cameraConfig.isFocusModeAuto) {
                FocusMeteringAction.FLAG_AF
            } else {
                0
            }

        val exposureEnabledFlag =
            if (cameraConfig.isAutoExposureRegionEnabled) {
                FocusMeteringAction.FLAG_AE
            } else {
                0
            }

        val builder =
            FocusMeteringAction.Builder(
                points[0],
                FocusMeteringAction.FLAG_AWB
                        + focusEnabledFlag
                        + exposureEnabledFlag
            )
        // The first point is the builder's primary point; with a single point this sublist is
        // empty.
        points.subList(1, points.size).forEach {
            builder.addPoint(it)
        }
        // Auto-focus metering never cancels, so focus stays on the regions; tap metering is
        // cancelled after tapToFocusTimeoutMs.
        if (autoFocus) {
            builder.disableAutoCancel()
        } else {
            builder.setAutoCancelDuration(
                cameraConfig.tapToFocusTimeoutMs.toLong(),
                TimeUnit.MILLISECONDS
            )
        }
        camera.cameraControl.startFocusAndMetering(builder.build())
    }


    /**
     * The order matters: the provider and executor come first, then camera selection, config,
     * detectors and use cases, then unbinding, binding, observers, frame size and initial zoom,
     * and finally the configured zoom. Any failure propagates to the open methods, which report
     * it; on success it returns true.
     */
    @ExperimentalCameraProviderConfiguration
    private suspend fun setUpCamera(context: Context): Boolean {
        // Obtain the camera provider
        cameraProvider = CameraXProvider.getInstance(context).await()
        // Relayout gives the view its size, which the CameraConfig built below reads from
        // previewView.
        previewView.parent.requestLayout()
        analyzerExecutor = CameraXProvider.provideAnalyzerExecutorService()

        // These are whole-display metrics, not the view size, so the aspect ratio follows the
        // screen.
        val displayWidth: Int = Resources.getSystem().displayMetrics.widthPixels
        val displayHeight: Int = Resources.getSystem().displayMetrics.heightPixels
        val longSide = max(displayWidth, displayHeight)
        val shortSide = min(displayWidth, displayHeight)
        val previewRatio = longSide.toDouble() / shortSide.toDouble()
        val aspectRatio =
            if (abs(previewRatio - ASPECT_RATIO_4_3) <= abs(previewRatio - ASPECT_RATIO_16_9)) {
                AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
            } else {
                AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
            }
        // Captured now, but only used after binding, when updatePreviewSize can read the analysis
        // resolution.
        val isPortrait: Boolean = (DimensUtil.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT)

        // Determine the camera to use
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        // Set on the preferred config before the restricted cameraConfig is derived from it.
        preferredCameraConfig.restrictPreviewRatios = true
        val preferredLensFacing = preferredCameraConfig.lensFacing
        // Searches the preferred lens facing, then the fallbacks, with the preferred zoom ratio;
        // if none matches, the thrown exception ends setup.
        val cameraSelectorDetails =
            CameraFeaturesX.findDesiredCamera(
                cameraManager,
                cameraProvider,
                preferredLensFacing,
                preferredCameraConfig.fallbackLensFacings,
                preferredCameraConfig.zoomRatio
            )
                ?: throw Exception("No camera found meeting the requirements of defaultCamera or fallbackCameras")
        // Stored before the restricted config is built so that the config can respect this
        // camera's features.
        cameraFeatures = cameraSelectorDetails.cameraFeatures
        lensFacing = cameraSelectorDetails.lensFacing

        // Set up the restricted cameraConfig for startup
        cameraConfig = CameraConfig(
            context,
            preferredCameraConfig,
            cameraFeatures,
            previewView.width,
            previewView.height
        )

        // Set up configured gesture and touch listeners
        setupZoomHandler(if (cameraConfig.isZoomGestureEnabled) cameraXPreviewView else null)
        // Both flags are required; onDown checks isTapToFocusEnabled again at tap time.
        tapDetector = if (cameraConfig.isFocusOnTouchEnabled && cameraConfig.isTapToFocusEnabled) {
            GestureDetector(
                cameraXPreviewView.context,
                TapToFocusListener()
            )
        } else {
            null
        }

        // Set up the Preview frames for the display on the PreviewView
        val resolutionSelectorBuilder =
            ResolutionSelector.Builder()
                .setAspectRatioStrategy(aspectRatio)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(
                            cameraConfig.previewSize.width,
                            cameraConfig.previewSize.height
                        ),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
        // The same selector settings are built twice, so preview and analysis request the same
        // aspect ratio and previewSize, falling back to the closest higher size and then the
        // closest lower one.
        val previewBuilder = Preview.Builder().setResolutionSelector(resolutionSelectorBuilder.build())
        // Mirrors the rotation choice in onDisplayOrientationChanged so that setup and later
        // rotation agree.
        val targetRotation = if (lensFacing == CameraSelector.LENS_FACING_EXTERNAL) {
            // External cameras keep the natural rotation
            Surface.ROTATION_0
        } else {
            previewView.display.rotation
        }
        preview = previewBuilder
            .setTargetRotation(targetRotation)
            .build()

        // Set up the ImageAnalysis frames
        val imageAnalysisOutputFormat =
            if (imageListener?.outputImageConfig?.format() is ImageReceiverConfigFormat.RGB)
                // RGBA only when the listener asks for RGB at setup time; with no listener, the
                // format is YUV.
                ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888
            else
                ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888

        val imageAnalysisBuilder =
            ImageAnalysis.Builder().apply {
                setOutputImageFormat(imageAnalysisOutputFormat)
                // Older frames are dropped while analyze is busy, so the listener always gets the
                // newest frame.
                setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                setResolutionSelector(resolutionSelectorBuilder.build())
                setTargetRotation(targetRotation) // make sure we receive ImageFrames always with the right orientation
            }
        // The executor was assigned just above, so this throw guards only against it being cleared
        // in between.
        val executor = analyzerExecutor
            ?: throw IllegalArgumentException("Analyzer executor must not be null.")
        imageAnalysis = imageAnalysisBuilder.build().apply {
            setAnalyzer(executor, imageAnalyzer)
        }

        // Unbind all previous configuration
        cameraProvider.unbindAll()
        // Unregister past observers (in case of rebinding)
        camera?.let { currentCamera ->
            removeCameraObservers(currentCamera.cameraInfo)
        }

        // Create the CameraControl and set the initial zoom
        camera = cameraProvider.bindToLifecycle(
            lifecycleOwner,
            cameraSelectorDetails.cameraSelector,
            preview,
            imageAnalysis
        ).apply {

            // External cameras are shown in compatible mode, fitted to the view
            if (lensFacing == CameraSelector.LENS_FACING_EXTERNAL) {
                // Compatible mode with fit-center shows the whole external camera frame inside the
                // view.
                cameraXPreviewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                cameraXPreviewView.scaleType = PreviewView.ScaleType.FIT_CENTER
            }
            // The surface provider is attached after binding so the preview feeds this view.
            preview?.setSurfaceProvider(cameraXPreviewView.surfaceProvider)

            // Register observers for the camera state
            setCameraObservers(cameraInfo)
            // Reads the resolution attached to the bound analysis stream, which is why it follows
            // bindToLifecycle.
            updatePreviewSize(isPortrait)

            // Initial zoom examples: ratio 0.5 or an ULTRAWIDE preference starts at the minimum,
            // e.g. 0.6. Ratio 3 in the range 1–10 stays 3. Ratio 0 gives 1 clamped, which on a
            // 0.6–10 camera is 1.0.
            cameraInfo.zoomState.value?.let {
                val minZoomRatio: Float = it.minZoomRatio
                val maxZoomRatio: Float = it.maxZoomRatio
                val zoomRatio: Double = preferredCameraConfig.zoomRatio
                val initialZoomRatio: Float =
                    if (preferredCameraConfig.lensFacing == CameraFeatures.LensFacing.ULTRAWIDE ||
                        (zoomRatio > 0.0 && zoomRatio < 1.0)
                    ) {
                        // Ultra-wide camera selected or zooming out: start at the minimum zoom ratio
                        minZoomRatio
                    } else if (zoomRatio > 0.0) {
                        //coerce in the range of min/max zoom ratios
                        zoomRatio.toFloat().coerceIn(minZoomRatio, maxZoomRatio)
                    } else {
                        //coerce 1 in the range of min/max zoom ratios
                        1.0f.coerceIn(minZoomRatio, maxZoomRatio)
                    }
                cameraControl.setZoomRatio(initialZoomRatio)
            }
        }

        // Only CameraFeatures2 reports sensor size and focal lengths; for example, a 6.4x4.8
        // sensor has diagonal 8.0, and with a last focal length of 4.0 focalScale becomes 32.
        when (cameraFeatures){
            is CameraFeatures2 -> {
                (cameraFeatures as CameraFeatures2).apply {
                    if (maxDigitalZoom != null && focalLengths != null) {
                        val sensorSize = this.sensorPhysicalSize
                        val sensorDiagonal =
                            kotlin.math.sqrt(sensorSize.height.pow(2.0F) + sensorSize.width.pow(2.0F))
                        focalScale = sensorDiagonal * focalLengths.last()
                    }
                }

            }
            else -> {
                /* do nothing */
            }
        }

        // Config settings that can only be set once the cameraController is bound
        with(cameraConfig) {
            // A max focal length wins, but setMaxFocalLength ignores it, so in that case no cap is
            // set; maxZoomRatio is used only when there is no max focal length and the focal
            // length is nonzero.
            if (!maxFocalLength.isNaN() && maxFocalLength != 0.0) {
                this@CameraControllerX.setMaxFocalLength(maxFocalLength)
            } else if (!maxZoomRatio.isNaN() && this@CameraControllerX.getFocalLength() != 0.0) {
                this@CameraControllerX.setMaxZoomRatio(maxZoomRatio)
            }

            // This runs after the initial zoom, so a configured focal length or zoom ratio
            // overrides it; a zoom ratio here is capped by maxZoom.
            if (!focalLength.isNaN() && focalLength != 0.0) {
                this@CameraControllerX.setFocalLength(focalLength)
            } else if (!zoomRatio.isNaN() && zoomRatio != 0.0) {
                this@CameraControllerX.setZoomRatio(zoomRatio)
            }
        }
        return true
    }

    /**
     * In portrait, non-external frames are stored upright, e.g. 1920x1080 becomes a 1080x1920
     * frame size, while the listener still receives the unrotated 1920,1080; nothing happens
     * before analysis has a resolution.
     */
    @SuppressLint("RestrictedApi")
    private fun updatePreviewSize(isPortrait: Boolean) {
        (imageAnalysis?.attachedSurfaceResolution)?.let { resolution ->
            val rotatedResolution =
                if (lensFacing != CameraSelector.LENS_FACING_EXTERNAL && isPortrait) {
                    Size(resolution.height, resolution.width)
                } else {
                    resolution
                }
            cameraConfig.setFrameSize(CameraSize(rotatedResolution))
            listener?.onPreviewSizeChanged(resolution.width, resolution.height)
        }
    }

    /**
     * Observed with lifecycleOwner, so the observer stops when the lifecycle ends.
     */
    private fun setCameraObservers(cameraInfo: CameraInfo) {
        cameraInfo.cameraState.observe(lifecycleOwner, cameraStateObserver)
    }

    /**
     * Removes every zoom and camera state observer registered with this owner on that camera, not
     * only cameraStateObserver.
     */
    private fun removeCameraObservers(cameraInfo: CameraInfo) {
        cameraInfo.zoomState.removeObservers(lifecycleOwner)
        cameraInfo.cameraState.removeObservers(lifecycleOwner)
    }

    /**
     * Each touch-down meters a single point at the touch position with the tap timeout; returning
     * true lets the detector keep tracking the gesture.
     */
    private inner class TapToFocusListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
            val cameraConfig = cameraConfig ?: return true
            if (!cameraConfig.isTapToFocusEnabled) return true
            val point = cameraXPreviewView.meteringPointFactory.createPoint(
                event.x,
                event.y
            )
            startFocusMetering(listOf(point), false)
            return true
        }
    }

    /**
     * Pinch zoom that switches to the ultrawide camera when the ratio falls below 1 and back to
     * the main camera above 1; ultrawideActive starts false whatever camera was bound at setup,
     * and switching blocks re-entry during a rebind.
     */
    inner class ZoomGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private var ultrawideActive : Boolean = false
        private var switching : Boolean = false;



        /**
         * The new ratio is the current ratio times the scale factor. For example, 1.0 × 0.9 gives
         * 0.9 on the main camera, which triggers a switch to ultrawide; 0.9 is then applied to the
         * newly bound camera. Events arriving while a switch is running are consumed without
         * zooming.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {

            if (switching){
                return true;
            }

            lifecycleOwner.lifecycleScope.launch {
                // Switch between the main and the ultra-wide camera when crossing zoom ratio 1
                val scaledZoomRatio = (getZoomRatio() * detector.scaleFactor).toFloat()
                if (scaledZoomRatio < 1.0f && !ultrawideActive) {
                    switchCamera(true)
                } else if (scaledZoomRatio > 1.0f && ultrawideActive) {
                    switchCamera(false)
                }
                applyZoomRatio(scaledZoomRatio)
            }
            return true
        }

        /**
         * Rebinds the existing preview and analysis use cases to the found camera and moves the
         * observers over. If no camera is found, nothing is rebound, but ultrawideActive still
         * records the request, so no retry happens until the ratio crosses 1 again.
         */
        private fun switchCamera(ultrawide : Boolean){
            if (switching) return;
            switching = true;


            val cameraProvider = cameraProvider
            if (cameraProvider == null){
                switching = false;
                return;
            }
            var cameraFeatures: CameraFeaturesX.CameraSelectorWithFeatures? = null
            if (ultrawide){
                cameraFeatures = CameraFeaturesX.findUltrawideCamera(
                    cameraManager,
                    cameraProvider
                )
            }
            else {
                cameraFeatures = CameraFeaturesX.findMainCamera(
                    cameraManager,
                    cameraProvider
                )
            }
            if (cameraFeatures != null) {
                cameraProvider.unbindAll()

                //unregister at old camera before registering the new one
                camera?.let {
                    removeCameraObservers(it.cameraInfo)
                }

                val boundCamera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraFeatures.cameraSelector,
                    preview,
                    imageAnalysis
                )
                preview?.setSurfaceProvider(cameraXPreviewView.surfaceProvider)
                setCameraObservers(boundCamera.cameraInfo)
                camera = boundCamera
                this@CameraControllerX.cameraFeatures = cameraFeatures.cameraFeatures
                lensFacing = cameraFeatures.lensFacing
            }
            ultrawideActive = ultrawide
            switching = false

        }

    }

    /**
     * Runs on analyzerExecutor for each frame and converts it only while the listener is active;
     * the proxy is always closed at the end so CameraX can deliver the next frame.
     */
    private inner class ImageAnalyzer : ImageReceiver(), ImageAnalysis.Analyzer {

        /**
         * Created at the size of the first non-direct RGB frame and reused for every later one.
         */
        private var reusableBitmap: Bitmap? = null

        @SuppressLint("UnsafeOptInUsageError")
        override fun analyze(imageProxy: ImageProxy) {
            val imageListener = this@CameraControllerX.imageListener
            if (imageListener != null && imageListener.isActive) {
                imageProxy.image?.let { nativeImage ->
                    val rotationDegrees: Int = imageProxy.imageInfo.rotationDegrees
                    // At 90 or 270 degrees the reported size is swapped, e.g. 1280x720 becomes
                    // 720x1280, so width and height describe the upright image.
                    val displayRotated: Boolean = rotationDegrees == 90 || rotationDegrees == 270

                    val imageReceiverImage =
                        when (val format = imageListener.outputImageConfig.format()) {

                            is ImageReceiverConfigFormat.YUV -> {
                                val width = if (displayRotated) nativeImage.height else nativeImage.width
                                val height = if (displayRotated) nativeImage.width else nativeImage.height
                                AnylineYuvImage(
                                    nativeImage,
                                    rotationDegrees,
                                    0,
                                    0,
                                    width,
                                    height,
                                    format.isGrayOnly
                                )
                            }

                            is ImageReceiverConfigFormat.RGB -> {
                                // With RGBA output all pixels are in the first plane.
                                val plane = nativeImage.planes[0]
                                val buffer = plane.buffer
                                if (buffer.isDirect) {
                                    // Wrap the direct buffer without creating a Bitmap
                                    val width = if (displayRotated) nativeImage.height else nativeImage.width
                                    val height = if (displayRotated) nativeImage.width else nativeImage.height
                                    AnylineArgbImage(
                                        width, height,
                                        width, height,
                                        buffer, rotationDegrees
                                    )
                                } else {
                                    // If direct access is not possible: copy the pixels into a reused Bitmap
                                    val readyBitmap = reusableBitmap ?: run {
                                        // Allocated only once; later frames copy into the same
                                        // bitmap.
                                        Bitmap.createBitmap(
                                            nativeImage.width,
                                            nativeImage.height,
                                            Bitmap.Config.ARGB_8888
                                        ).also { reusableBitmap = it }
                                    }
                                    // use closes the native image after the copy; the bitmap then
                                    // holds the pixels.
                                    nativeImage.use { readyBitmap.copyPixelsFromBuffer(buffer) }
                                    AnylineArgbImage(readyBitmap, rotationDegrees)
                                }
                            }
                        }

                    // Flip frames if configured
                    imageReceiverImage.isLeftRightFlipped =
                        this@CameraControllerX.cameraConfig?.isFlipFramesLeftRightEnabled ?: false
                    // Both flip flags come from the current config and default to false when there
                    // is none.
                    imageReceiverImage.isTopBottomFlipped =
                        this@CameraControllerX.cameraConfig?.isFlipFramesTopBottomEnabled ?: false

                    // Store the image and notify the listener
                    this.receive(imageReceiverImage)
                    // The image is stored with receive before the listener is notified, so the
                    // listener can read it from this receiver.
                    imageListener.onImageAvailable(this)

                }
            }
            // Closing happens even when no listener is active, so frames keep flowing.
            imageProxy.close()
        }
    }
}
