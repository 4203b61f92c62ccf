// Stand-in for CameraX (androidx.camera.core), which is not served here: only the members this
// project calls. The camera device is a plain stand-in too: Camera.sendFrame takes a frame from its
// caller, and BufferImage makes one over ByteBuffers.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt

/** A use case is attached to at most one camera at a time. */
abstract class UseCase {
    var targetRotation: Int = Surface.ROTATION_0
    internal var camera: Camera? = null
}

/** Selects exactly one camera. */
class CameraSelector internal constructor(internal val cameraId: String) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        const val LENS_FACING_EXTERNAL = 2
    }
}

class CameraState(val type: Type, val error: StateError? = null) {
    enum class Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

    class StateError(val cause: Throwable?)
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraInfo internal constructor(internal val cameraId: String, internal val characteristics: CameraCharacteristics) {
    /** The CameraSelector.LENS_FACING_* value, the same numbers as camera2's, or -1. */
    val lensFacing: Int = characteristics.get(CameraCharacteristics.LENS_FACING) ?: -1
    val cameraSelector = CameraSelector(cameraId)
    internal val state = MutableLiveData(CameraState(CameraState.Type.CLOSED))
    internal val zoom = MutableLiveData(
        ZoomState(1f, 1f, characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f)
    )
    val cameraState: LiveData<CameraState> get() = state
    val zoomState: LiveData<ZoomState> get() = zoom
}

class CameraControl internal constructor(private val cameraManager: CameraManager, private val cameraInfo: CameraInfo) {
    /** The last focus action started, until its auto-cancel runs out. */
    @Volatile
    var focusMeteringAction: FocusMeteringAction? = null
        private set

    /** Clamps the ratio into the zoom range and posts the new zoom state. */
    fun setZoomRatio(ratio: Float) {
        val zoom = cameraInfo.zoom.value!!
        // CameraX fails the returned future with IllegalArgumentException for a ratio outside the
        // range and drives the camera, while here only the posted state changes.
        cameraInfo.zoom.postValue(
            ZoomState(ratio.coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio), zoom.minZoomRatio, zoom.maxZoomRatio)
        )
    }

    fun enableTorch(torch: Boolean) = cameraManager.setTorchMode(cameraInfo.cameraId, torch)

    fun startFocusAndMetering(action: FocusMeteringAction) {
        // Only records the action, so no focus or metering reaches the camera, and no result
        // future is returned as it is in CameraX.
        focusMeteringAction = action
        if (action.autoCancelDurationInMillis > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (focusMeteringAction === action) focusMeteringAction = null
            }, action.autoCancelDurationInMillis)
        }
    }
}

/** A point as a fraction of the preview's width and height. */
class MeteringPoint internal constructor(val x: Float, val y: Float)

class MeteringPointFactory(private val view: View) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / view.width, y / view.height)
}

class FocusMeteringAction private constructor(
    val meteringPoints: List<MeteringPoint>,
    val flags: Int,
    /** 0 when auto-cancel is disabled. */
    val autoCancelDurationInMillis: Long
) {
    class Builder(point: MeteringPoint, private val flags: Int) {
        private val points = mutableListOf(point)
        /**
         * Starts at 0, so auto-cancel stays off unless set, whereas CameraX defaults to five
         * seconds.
         */
        private var autoCancelDurationInMillis = 0L

        fun addPoint(point: MeteringPoint) = apply { points += point }
        fun disableAutoCancel() = apply { autoCancelDurationInMillis = 0 }
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) =
            apply { autoCancelDurationInMillis = unit.toMillis(duration) }
        fun build() = FocusMeteringAction(points.toList(), flags, autoCancelDurationInMillis)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
        const val FLAG_AWB = 4
    }
}

class Preview private constructor() : UseCase() {
    /** Where the preview is shown. */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    class Builder {
        private var targetRotation = Surface.ROTATION_0

        /**
         * Ignores the selector, while CameraX picks the preview resolution from it.
         */
        fun setResolutionSelector(resolutionSelector: ResolutionSelector) = this
        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun build() = Preview().also { it.targetRotation = targetRotation }
    }
}

class ImageAnalysis private constructor(
    val outputImageFormat: Int,
    private val resolutionSelector: ResolutionSelector?
) : UseCase() {
    interface Analyzer {
        fun analyze(imageProxy: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    /** Null until bound: the resolution strategy's size, its short side set by the aspect ratio. */
    val attachedSurfaceResolution: Size?
        get() {
            val boundSize = resolutionSelector?.resolutionStrategy?.boundSize ?: return null
            val ratio = resolutionSelector.aspectRatioStrategy?.ratio ?: return null
            camera ?: return null
            val longSide = max(boundSize.width, boundSize.height)
            return Size(longSide, (longSide / ratio).roundToInt())
        }

    class Builder {
        private var outputImageFormat = OUTPUT_IMAGE_FORMAT_YUV_420_888
        private var resolutionSelector: ResolutionSelector? = null
        private var targetRotation = Surface.ROTATION_0

        fun setOutputImageFormat(format: Int) = apply { outputImageFormat = format }
        /**
         * Ignores the strategy, while CameraX stores it and applies it to frame delivery.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun build() = ImageAnalysis(outputImageFormat, resolutionSelector).also { it.targetRotation = targetRotation }
    }

    companion object {
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(val image: Image?, val imageInfo: ImageInfo) {
    fun close() {
        image?.close()
    }
}

/** A bound camera, and the stand-in device that delivers its frames. */
class Camera internal constructor(val cameraInfo: CameraInfo, val cameraControl: CameraControl) {
    internal val useCases = mutableListOf<UseCase>()

    /**
     * Hands the frame to the bound analysis's analyzer on its executor, rotated by the sensor's
     * orientation and the analysis's target rotation; with no analyzer, the frame is closed.
     */
    fun sendFrame(image: Image): Future<*> {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull { it.analyzer != null }
            ?: return CompletableFuture.completedFuture(image.close())
        val analyzer = analysis.analyzer!!
        val sensorOrientation = cameraInfo.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val sign = if (cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT) 1 else -1
        val rotationDegrees = (sensorOrientation + sign * analysis.targetRotation * 90 + 360) % 360
        return FutureTask { analyzer.analyze(ImageProxy(image, ImageInfo(rotationDegrees))) }
            .also { analysis.executor!!.execute(it) }
    }
}

/** A frame over the caller's buffers, one a plane. */
class BufferImage(
    private val frameWidth: Int,
    private val frameHeight: Int,
    private val frameFormat: Int,
    private val framePlanes: Array<Plane>
) : Image() {
    @Volatile
    var isClosed = false
        private set

    override fun getFormat() = frameFormat
    override fun getWidth() = frameWidth
    override fun getHeight() = frameHeight
    /**
     * Always 0, while real camera frames carry their capture time.
     */
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = framePlanes
    override fun close() {
        isClosed = true
    }

    class BufferPlane(
        private val planeBuffer: ByteBuffer,
        private val planeRowStride: Int,
        private val planePixelStride: Int
    ) : Plane() {
        override fun getRowStride() = planeRowStride
        override fun getPixelStride() = planePixelStride
        override fun getBuffer() = planeBuffer
    }
}
