/*
 * Drives ExampleActivity end to end under Robolectric. It registers two back cameras and starts
 * the activity so that it opens one. It then feeds frames, sets cutout focus, taps, zooms,
 * pinches, toggles the torch and rotates the display, showing each result before shutting the
 * activity down. The helpers below stand in for the device and are shared with
 * CameraControllerXTest.
 */
package io.anyline2.example

import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.util.SizeF
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import androidx.camera.core.BufferImage
import androidx.camera.core.FocusMeteringAction
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The example: does what Robolectric and the device do (cameras, frames, touches, a rotation), tries
 * the controller's focus, zoom and torch on the camera ExampleActivity opened, and shows the results.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK, 4.0f)
        addCamera(context, "2", CameraCharacteristics.LENS_FACING_BACK, 2.0f)
        // setup runs create through visible, so the preview is attached and the camera is opened
        // before it returns.
        val activityController = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = activityController.get()
        val controller = activity.controller
        val camera = controller.camera!!
        // Each frame produces one frame line through the activity's image listener.
        repeat(2) { camera.sendFrame(yuvFrame(640, 480)).get() }

        controller.setFocusRegionToCutouts(activity, listOf(Rect(0, 0, 100, 100), Rect(100, 100, 300, 200)))
        activity.show("focus on cutouts: ${describe(camera.cameraControl.focusMeteringAction)}")
        // The tap replaces the cutout action with one at the touch point.
        touch(controller.previewView, 80f, 94f)
        activity.show("tap to focus: ${describe(camera.cameraControl.focusMeteringAction)}")
        controller.setZoomRatio(3.0)
        // Lets the zoom change finish before it is read back.
        idle()
        activity.show("zoom ratio: ${controller.getZoomRatio()}")
        // Spans of 800 then 200 give a scale of 0.25, below one, so the ultra-wide camera is
        // bound.
        pinch(controller.previewView, 800f, 200f)
        activity.show("pinched in: ${controller.getCameraLensFacing()}, zoom ratio ${controller.getZoomRatio()}")
        // Spans of 200 then 800 give a scale of 4, above one, so the main camera is bound again.
        pinch(controller.previewView, 200f, 800f)
        activity.show("pinched out: ${controller.getCameraLensFacing()}, zoom ratio ${controller.getZoomRatio()}")
        val cameraManager = context.getSystemService(CameraManager::class.java)
        controller.setFlashOn(true)
        activity.show("torch after setFlashOn(true): ${shadowOf(cameraManager).getTorchMode("0")}")
        controller.setFlashOn(false)
        activity.show("torch after setFlashOn(false): ${shadowOf(cameraManager).getTorchMode("0")}")
        // The display is rotated first, and then the controller is told.
        shadowOf(controller.previewView.display).setRotation(Surface.ROTATION_90)
        controller.onDisplayOrientationChanged(Configuration.ORIENTATION_LANDSCAPE)
        activity.show("orientation: ${controller.getCameraOrientation()}")
        controller.camera!!.sendFrame(yuvFrame(640, 480)).get()
        // Walking the lifecycle down ends in onDestroy, which releases the camera and shows the
        // released line.
        activityController.pause().stop().destroy()
    }
}

/**
 * Runs everything due on the main looper without advancing the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Adds a camera to the system CameraManager, with its sensor turned by 90 degrees. */
fun addCamera(context: Context, cameraId: String, lensFacing: Int, focalLength: Float) {
    // Every camera also gets a maximum digital zoom of 8, the cap the tests expect, and a 6.4x4.8
    // sensor whose diagonal is 8.0. Its single focal length is the value findUltrawideCamera
    // compares.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, lensFacing)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLength))
        set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8.0f)
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(cameraId, characteristics)
}

/**
 * A YUV_420_888 frame with a full-size Y plane (row stride width, pixel stride 1) and U and V
 * planes of a quarter size each, with row stride width / 2.
 */
fun yuvFrame(width: Int, height: Int) = BufferImage(
    width, height, ImageFormat.YUV_420_888, arrayOf(
        BufferImage.BufferPlane(ByteBuffer.allocateDirect(width * height), width, 1),
        BufferImage.BufferPlane(ByteBuffer.allocateDirect(width * height / 4), width / 2, 1),
        BufferImage.BufferPlane(ByteBuffer.allocateDirect(width * height / 4), width / 2, 1)
    )
)

/**
 * Null when no action is held; otherwise the action's points to two decimals, its flags and its
 * auto-cancel time.
 */
fun describe(action: FocusMeteringAction?) = action?.run {
    "points ${meteringPoints.map { "(%.2f, %.2f)".format(it.x, it.y) }}, flags $flags, auto-cancel ${autoCancelDurationInMillis}ms"
}

/**
 * Builds a touch event with one or two pointers around (x, y), spread horizontally by span.
 */
private fun event(action: Int, x: Float, y: Float, span: Float, pointers: Int): MotionEvent {
    val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(pointers) {
        MotionEvent.PointerCoords().apply {
            // Pointer i sits at x + span * (i - 0.5). With two pointers they are span apart around
            // x; with one pointer it sits at x - span / 2, which is x when span is 0, as touch
            // passes.
            this.x = x + span * (it - 0.5f)
            this.y = y
        }
    }
    val time = SystemClock.uptimeMillis()
    return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
}

/** A finger down and up at (x, y) of the view. */
fun touch(view: View, x: Float, y: Float) {
    view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y, 0f, 1))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y, 0f, 1))
}

/** Two fingers at the view's centre, moved from fromSpan apart to toSpan apart. */
fun pinch(view: View, fromSpan: Float, toSpan: Float) {
    val x = view.width / 2f
    val y = view.height / 2f
    // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer to
    // the second finger.
    val secondPointer = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y, 0f, 1))
    // The second finger lands fromSpan / 2 from the first, and the two moves spread the fingers to
    // fromSpan and then toSpan; pinch(800, 400) halves the spread.
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or secondPointer, x, y, fromSpan / 2, 2))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y, fromSpan, 2))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y, toSpan, 2))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or secondPointer, x, y, toSpan, 2))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y, 0f, 1))
    // Lets any camera switch started by the gesture finish before the caller checks.
    idle()
}
