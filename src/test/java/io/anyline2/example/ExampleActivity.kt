/*
 * Hosts a CameraControllerX the way an app would. onCreate builds the controller with a default
 * config and wires its listeners to show, which prints each report and keeps it in shown for the
 * tests to check. It also installs the preview view as content and opens the camera once that view
 * is attached to the window. The activity runs its own LifecycleRegistry, moved in step with its
 * callbacks, and releases the camera in onDestroy.
 */
package io.anyline2.example

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.anyline2.camera.CameraConfig
import io.anyline2.camera.CameraControllerX
import io.anyline2.camera.CameraOpenListener
import io.anyline2.camera.ImageListener
import io.anyline2.camera.ImageReceiver
import io.anyline2.camera.ImageReceiverConfig
import io.anyline2.camera.ImageReceiverConfigFormat
import io.anyline2.model.AnylineYuvImage
import java.util.Collections

/**
 * The host app's part: shows the camera's preview, opens the camera once the preview is attached,
 * releases it when destroyed, and shows what the controller reports.
 */
class ExampleActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)
    lateinit var controller: CameraControllerX
    /**
     * Synchronized because frame reports may come from another thread while a test reads the list.
     */
    val shown: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun show(line: String) {
        println(line)
        shown += line
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = CameraControllerX(this, this, CameraConfig())
        controller.listener = object : CameraOpenListener {
            // Reads the facing of the camera actually bound, so a fallback or a switch shows up
            // here.
            override fun onCameraOpened() = show("camera opened: ${controller.getCameraLensFacing()}")
            override fun onCameraError(e: Exception) = show("camera error: ${e.message}")
            override fun onPreviewSizeChanged(width: Int, height: Int) = show("preview size: ${width}x$height")
        }
        controller.imageListener = object : ImageListener {
            override val outputImageConfig = ImageReceiverConfig(ImageReceiverConfigFormat.YUV(true))
            override val isActive = true
            override fun onImageAvailable(imageReceiver: ImageReceiver) {
                // The cast holds because this listener asks for YUV frames.
                val image = imageReceiver.image as AnylineYuvImage
                show("frame: YUV ${image.width}x${image.height}, rotation ${image.rotation}")
            }
        }
        setContentView(controller.previewView)
        controller.previewView.setOnTouchListener { _, event -> controller.onTouchEvent(event) }
        controller.previewView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            @ExperimentalCameraProviderConfiguration
            override fun onViewAttachedToWindow(view: View) = controller.openCameraInBackground(this@ExampleActivity)
            // Detaching does nothing; the release happens in onDestroy.
            override fun onViewDetachedFromWindow(view: View) = Unit
        })
        // Lifecycle states are raised after the super call in onCreate, onStart and onResume, and
        // lowered before it in onPause and onStop.
        lifecycle.currentState = Lifecycle.State.CREATED
    }


    override fun onStart() {
        super.onStart()
        lifecycle.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycle.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        lifecycle.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        lifecycle.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        // The camera is released before the lifecycle reaches DESTROYED; the orientation shown
        // afterwards is NONE, as the release test expects.
        controller.releaseCamera()
        show("camera released: orientation ${controller.getCameraOrientation()}")
        lifecycle.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }
}
