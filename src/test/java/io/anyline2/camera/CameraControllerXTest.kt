/*
 * Exercises CameraControllerX under Robolectric on two fake back cameras: camera 0 with focal
 * length 4.0 and camera 2 with 2.0, so camera 2 counts as the ultra-wide one. Each test opens the
 * camera through ExampleActivity, whose attached preview triggers openCameraInBackground. It then
 * drives the camera with fake frames, touches, pinches and display rotations, and checks the bound
 * camera, the listener's reports, the focus actions and the frames handed to the image listener.
 * idle() is called wherever queued main-looper work must finish before a read.
 */
package io.anyline2.camera

import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.BufferImage
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.lifecycle.ProcessCameraProvider
import io.anyline2.camera.CameraFeatures.LensFacing
import io.anyline2.example.ExampleActivity
import io.anyline2.example.addCamera
import io.anyline2.example.idle
import io.anyline2.example.pinch
import io.anyline2.example.touch
import io.anyline2.example.yuvFrame
import io.anyline2.model.AnylineArgbImage
import io.anyline2.model.AnylineImage
import io.anyline2.model.AnylineYuvImage
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraControllerXTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(CameraManager::class.java)!!

    /**
     * Runs before each test, so every test starts with both back cameras registered; tests that
     * need more cameras add them afterwards.
     */
    @Before
    fun addCameras() {
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK, 4.0f)
        addCamera(context, "2", CameraCharacteristics.LENS_FACING_BACK, 2.0f)
    }

    /** Opens the camera as the example does, with the preferred config changed first. */
    private fun open(configure: CameraConfig.() -> Unit = {}): ExampleActivity {
        // The preferred config must be changed after create, when the controller exists, and
        // before visible, when attaching the preview opens the camera.
        val activityController = Robolectric.buildActivity(ExampleActivity::class.java).create()
        activityController.get().controller.preferredCameraConfig.configure()
        return activityController.start().postCreate(null).resume().visible().get()
    }

    /**
     * Reads the camera2 id of the bound camera; fails when no camera is bound.
     */
    private fun CameraControllerX.cameraId() = Camera2CameraInfo.from(camera!!.cameraInfo).cameraId

    private fun CameraControllerX.focusAction() = camera!!.cameraControl.focusMeteringAction

    /**
     * Flattens the metering points into x, y pairs so a whole action can be compared to one list.
     */
    private fun FocusMeteringAction.coordinates() = meteringPoints.flatMap { listOf(it.x, it.y) }

    private fun CameraControllerX.listen(format: ImageReceiverConfigFormat, active: Boolean = true): List<AnylineImage> {
        // Synchronized because frames may arrive on a different thread from the test's.
        val received = Collections.synchronizedList(mutableListOf<AnylineImage>())
        imageListener = object : ImageListener {
            override val outputImageConfig = ImageReceiverConfig(format)
            override val isActive = active
            override fun onImageAvailable(imageReceiver: ImageReceiver) {
                // The image is taken out at callback time because the receiver keeps only the
                // latest frame.
                received += imageReceiver.image!!
            }
        }
        return received
    }

    private fun rgbFrame(buffer: ByteBuffer) =
        BufferImage(4, 2, PixelFormat.RGBA_8888, arrayOf(BufferImage.BufferPlane(buffer, 16, 4)))

    @Test
    fun openCameraInBackgroundBindsTheMainCameraAndReportsItOpen() {
        val activity = open()
        val controller = activity.controller
        // The preview size is reported before the opening.
        assertEquals(listOf("preview size: 1280x960", "camera opened: BACK"), activity.shown)
        assertEquals("0", controller.cameraId())
        // The sensor is turned by 90 degrees, so the upright frame is portrait: 960x1280.
        assertEquals(CameraSize(960, 1280), controller.cameraConfig.frameSize)
        // Once a camera is open, the blocking form also returns true.
        assertTrue(controller.openCameraInBackgroundSuccessfully(activity))
    }

    @Test
    fun withNoFittingCameraTheErrorIsReportedAndTheBlockingFormReturnsFalse() {
        val activity = open { lensFacing = LensFacing.EXTERNAL }
        assertFalse(activity.controller.openCameraInBackgroundSuccessfully(activity))
        // Two errors are expected: one from the open started by attaching the preview, and one
        // from the blocking call.
        assertEquals(2, activity.shown.count { it.startsWith("camera error: No camera found") })
    }

    @Test
    fun findDesiredCameraTakesThePreferredFacingThenEachFallbackInOrder() {
        addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT, 3.0f)
        val provider = ProcessCameraProvider.getInstance(context).get()
        fun find(preferred: LensFacing, vararg fallbacks: LensFacing, zoomRatio: Double = 0.0) =
            CameraFeaturesX.findDesiredCamera(cameraManager, provider, preferred, fallbacks.toList(), zoomRatio)
                ?.cameraFeatures?.lensFacing
        assertEquals(LensFacing.FRONT, find(LensFacing.FRONT, LensFacing.BACK))
        // EXTERNAL has no camera and UNDEFINED is skipped, so BACK is the first to fit and FRONT
        // is never tried.
        assertEquals(LensFacing.BACK, find(LensFacing.EXTERNAL, LensFacing.UNDEFINED, LensFacing.BACK, LensFacing.FRONT))
        // 0.5 lies strictly between 0 and 1, so BACK asks for the ultra-wide camera.
        assertEquals(LensFacing.ULTRAWIDE, find(LensFacing.BACK, zoomRatio = 0.5))
        assertEquals(LensFacing.ULTRAWIDE, find(LensFacing.ULTRAWIDE, LensFacing.BACK))
        assertNull(find(LensFacing.EXTERNAL))
    }

    @Test
    fun restrictedConfigSnapsThePreviewRatioAndCapsTheMaxZoom() {
        val features = CameraFeatures2(cameraManager.getCameraCharacteristics("0"), LensFacing.BACK)
        val preferred = CameraConfig().apply {
            previewSize = CameraSize(1000, 1900)
            maxZoomRatio = 10.0
            restrictPreviewRatios = true
        }
        CameraConfig(context, preferred, features, 0, 0).run {
            // 1000x1900 is nearer 16:9, so the short side becomes 1069, and the preferred maximum
            // of 10 is capped to camera 0's digital zoom of 8.
            assertEquals(CameraSize(1069, 1900), previewSize)
            assertEquals(8.0, maxZoomRatio, 0.0)
        }
        preferred.previewSize = CameraSize(1400, 1000)
        preferred.maxZoomRatio = 2.0
        CameraConfig(context, preferred, features, 0, 0).run {
            // 1400x1000 is nearer 4:3, and a maximum of 2 is below 8, so it is kept.
            assertEquals(CameraSize(1400, 1050), previewSize)
            assertEquals(2.0, maxZoomRatio, 0.0)
        }
        preferred.restrictPreviewRatios = false
        assertEquals(CameraSize(1400, 1000), CameraConfig(context, preferred, features, 0, 0).previewSize)
    }

    @Test
    fun initialZoomIsClampedAndTheConfiguredRatioAppliedOnceBoundWithoutAFocalLength() {
        val clamped = open { zoomRatio = 9.0 }.controller
        assertEquals(8.0, clamped.getZoomRatio(), 0.0)
        // No focal length is configured, so the zoom level stays at its initial 0.
        assertEquals(0.0, clamped.currentZoomLevel, 0.0)
        val ultrawide = open { lensFacing = LensFacing.ULTRAWIDE; zoomRatio = 3.0 }.controller
        // The preferred ULTRAWIDE facing binds camera 2, and the ratio 3 is applied there.
        assertEquals("2", ultrawide.cameraId())
        assertEquals(3.0, ultrawide.getZoomRatio(), 0.0)
        val zoomedOut = open { zoomRatio = 0.5 }.controller
        assertEquals(LensFacing.ULTRAWIDE, zoomedOut.getCameraLensFacing())
        // A ratio of 0.5 only selects the ultra-wide camera; the ratio read back is 1.0.
        assertEquals(1.0, zoomedOut.getZoomRatio(), 0.0)
    }

    @Test
    fun releaseUnbindsTheCameraAndStopsTheAnalyzer() {
        val controller = open().controller
        val camera = controller.camera!!
        controller.releaseCamera()
        // Runs what is queued on the main looper so the release completes before the checks.
        idle()
        assertEquals(CameraOrientation.NONE, controller.getCameraOrientation())
        assertEquals(1.0, controller.getZoomRatio(), 0.0)
        assertEquals(CameraState.Type.CLOSED, camera.cameraInfo.cameraState.value!!.type)
        val frame = yuvFrame(8, 8)
        // A frame sent after release must still be closed.
        camera.sendFrame(frame).get()
        assertTrue(frame.isClosed)
    }

    @Test
    fun yuvFrameReachesTheListenerUprightWithRotationGrayOnlyAndFlips() {
        val controller = open { isFlipFramesTopBottomEnabled = true }.controller
        val received = controller.listen(ImageReceiverConfigFormat.YUV(true))
        // 640x480 is landscape; turned upright by the 90 degree sensor it becomes 480x640.
        val frame = yuvFrame(640, 480)
        controller.camera!!.sendFrame(frame).get()
        val image = received.single() as AnylineYuvImage
        // The YUV image wraps the camera's frame itself, with no copy.
        assertSame(frame, image.image)
        assertEquals(listOf(480, 640, 90), listOf(image.width, image.height, image.rotation))
        // isGrayOnly comes from the listener's format, and the flip comes from the config.
        assertTrue(image.isGrayOnly && image.isTopBottomFlipped && !image.isLeftRightFlipped)
        assertTrue(frame.isClosed)
    }

    @Test
    fun rgbFrameWrapsADirectBufferAndCopiesAHeapOneIntoOneReusedBitmap() {
        val controller = open().controller
        val received = controller.listen(ImageReceiverConfigFormat.RGB)
        val direct = ByteBuffer.allocateDirect(32)
        // A direct buffer is handed over as is, with the 4x2 size turned upright to 2x4.
        controller.camera!!.sendFrame(rgbFrame(direct)).get()
        val wrapped = received[0] as AnylineArgbImage
        assertSame(direct, wrapped.buffer)
        assertEquals(listOf(2, 4, 90), listOf(wrapped.width, wrapped.height, wrapped.rotation))
        val pixels = ByteArray(32) { it.toByte() }
        // Each heap frame gets its own copy of the pixel bytes, so the bitmap content can be
        // compared to the original.
        repeat(2) { controller.camera!!.sendFrame(rgbFrame(ByteBuffer.wrap(pixels.copyOf()))).get() }
        val (first, second) = received.drop(1).map { (it as AnylineArgbImage).bitmap!! }
        // Both heap frames are copied into one and the same bitmap.
        assertSame(first, second)
        val copied = ByteBuffer.allocate(32).also { first.copyPixelsToBuffer(it) }
        // The bytes 0 to 31 come back unchanged from the bitmap.
        assertArrayEquals(pixels, copied.array())
    }

    @Test
    fun noOrInactiveListenerGetsNothingAndEveryFrameIsClosed() {
        val controller = open().controller
        // The listener is set but inactive for the first frame, and removed for the second.
        val received = controller.listen(ImageReceiverConfigFormat.YUV(false), active = false)
        val frames = listOf(yuvFrame(8, 8), yuvFrame(8, 8))
        controller.camera!!.sendFrame(frames[0]).get()
        controller.imageListener = null
        controller.camera!!.sendFrame(frames[1]).get()
        assertTrue(received.isEmpty())
        // Frames are closed whether or not anyone took them.
        assertTrue(frames.all { it.isClosed })
    }

    @Test
    fun cutoutFocusMetersAtTheirCentresOrTheViewCentreWithoutAutoCancel() {
        // Without the auto-exposure region, the action meters only focus and white balance.
        val activity = open { isAutoExposureRegionEnabled = false }
        val controller = activity.controller
        val view = controller.previewView
        controller.setFocusRegionToCutouts(activity, listOf(Rect(0, 0, 100, 100), Rect(100, 100, 300, 200)))
        val action = controller.focusAction()!!
        // The centres of the cutouts, (50, 50) and (200, 150), divided by the view size.
        assertEquals(listOf(50f / view.width, 50f / view.height, 200f / view.width, 150f / view.height), action.coordinates())
        assertEquals(FocusMeteringAction.FLAG_AWB or FocusMeteringAction.FLAG_AF, action.flags)
        // A duration of 0 means the action is never cancelled automatically.
        assertEquals(0L, action.autoCancelDurationInMillis)
        // Edits the config in use, which the next call reads.
        controller.cameraConfig.isFocusModeAuto = false
        controller.setFocusRegionToCutouts(activity, emptyList())
        // With no cutouts the view's centre is metered, and with isFocusModeAuto off, FLAG_AF is
        // dropped.
        assertEquals(listOf(0.5f, 0.5f), controller.focusAction()!!.coordinates())
        assertEquals(FocusMeteringAction.FLAG_AWB, controller.focusAction()!!.flags)
        controller.cameraConfig.isFocusRegionEnabled = false
        val started = controller.focusAction()
        controller.setFocusRegionToCutouts(activity, listOf(Rect(0, 0, 10, 10)))
        // With isFocusRegionEnabled off, no new action replaces the running one.
        assertSame(started, controller.focusAction())
    }

    @Test
    fun tapMetersAtTheTouchAndIsCancelledAfterTheTimeout() {
        val controller = open { tapToFocusTimeoutMs = 500 }.controller
        val view = controller.previewView
        touch(view, 80f, 94f)
        val action = controller.focusAction()!!
        assertEquals(listOf(80f / view.width, 94f / view.height), action.coordinates())
        // tapToFocusTimeoutMs becomes the auto-cancel duration.
        assertEquals(500L, action.autoCancelDurationInMillis)
        // Advancing the main looper by the timeout lets the cancellation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(controller.focusAction())
        val withoutTap = open { isFocusOnTouchEnabled = false }.controller
        touch(withoutTap.previewView, 80f, 94f)
        // With isFocusOnTouchEnabled off, a touch starts no action.
        assertNull(withoutTap.focusAction())
    }

    @Test
    fun zoomIsSetCappedAndReadBackAndTheFocalLengthSetsTheZoomLevel() {
        val controller = open().controller
        controller.setZoomRatio(2.5)
        idle()
        assertEquals(2.5, controller.getZoomRatio(), 0.0)
        controller.setMaxZoomRatio(2.0)
        controller.setZoomRatio(3.0)
        idle()
        // The maximum set earlier caps the later 3.0 to 2.0.
        assertEquals(2.0, controller.getZoomRatio(), 0.0)
        // The focal length read back is camera 0's single value of 4.0.
        assertEquals(4.0, controller.getCurrentFocalLength(), 0.0)
        controller.setFocalLength(16.0) // focalScale: the sensor's 8.0 diagonal times the 4.0 focal length
        assertEquals(2.0, controller.currentZoomLevel, 1e-6)
    }

    @Test
    fun pinchBelowOneSwitchesToTheUltrawideCameraAndAboveOneBackToTheMainOne() {
        val activity = open()
        val controller = activity.controller
        // Spans of 800 then 400 halve the distance, a scale of 0.5, which switches to camera 2.
        pinch(controller.previewView, 800f, 400f)
        assertEquals(LensFacing.ULTRAWIDE, controller.getCameraLensFacing())
        assertEquals("2", controller.cameraId())
        // Spans of 200 then 600 triple the distance and switch back to camera 0.
        pinch(controller.previewView, 200f, 600f)
        assertEquals(LensFacing.BACK, controller.getCameraLensFacing())
        assertEquals("0", controller.cameraId())
        // The ratio read back is 3.0, the factor between the two spans.
        assertEquals(3.0, controller.getZoomRatio(), 1e-6)
        // Switching cameras reports the opening again.
        assertEquals("camera opened: BACK", activity.shown.last())
    }

    @Test
    fun flashSwitchesTheCameraTorch() {
        val controller = open().controller
        controller.setFlashOn(true)
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        controller.setFlashOn(false)
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
    }

    @Test
    fun rotationChangeSetsTheTargetRotationAndFrameSizeAndTellsTheListener() {
        val activity = open()
        val controller = activity.controller
        assertEquals(CameraOrientation.ROTATION_0, controller.getCameraOrientation())
        // Only the display is rotated; the controller learns of it through
        // onDisplayOrientationChanged.
        shadowOf(controller.previewView.display).setRotation(Surface.ROTATION_270)
        controller.onDisplayOrientationChanged(Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(CameraOrientation.ROTATION_270, controller.getCameraOrientation())
        // The display is now landscape, so the upright frame size is 1280x960.
        assertEquals(CameraSize(1280, 960), controller.cameraConfig.frameSize)
        // The preview size is reported a second time, with the same value.
        assertEquals(2, activity.shown.count { it == "preview size: 1280x960" })
        controller.camera!!.sendFrame(yuvFrame(640, 480)).get()
        // The frame rotation follows the display: the sensor's 90 degrees less the display's 270
        // wraps to 180, against 90 at ROTATION_0.
        assertEquals("frame: YUV 640x480, rotation 180", activity.shown.last())
    }
}
