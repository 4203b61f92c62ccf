// Stand-in for CameraX (androidx.camera.lifecycle), which is not served here: only the members this
// project calls. The cameras are those of the system CameraManager.
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

annotation class ExperimentalCameraProviderConfiguration

class ProcessCameraProvider private constructor(private val context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val cameras = mutableMapOf<String, Camera>()

    val availableCameraInfos: List<CameraInfo>
        get() = cameraManager.cameraIdList.map { camera(it).cameraInfo }

    private fun camera(cameraId: String) = cameras.getOrPut(cameraId) {
        val cameraInfo = CameraInfo(cameraId, cameraManager.getCameraCharacteristics(cameraId))
        Camera(cameraInfo, CameraControl(cameraManager, cameraInfo))
    }

    /** Attaches the use cases to the selected camera, which opens. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        val camera = camera(cameraSelector.cameraId)
        useCases.filterNotNull().forEach {
            it.camera = camera
            camera.useCases += it
        }
        // The lifecycle owner is ignored and the state is posted as OPEN right away, unlike
        // CameraX, which opens the camera only while the owner's lifecycle is started.
        camera.cameraInfo.state.postValue(CameraState(CameraState.Type.OPEN))
        return camera
    }

    /** Detaches every use case; their cameras close. */
    fun unbindAll() {
        cameras.values.filter { it.useCases.isNotEmpty() }.forEach { camera ->
            camera.useCases.onEach { it.camera = null }.clear()
            camera.cameraInfo.state.postValue(CameraState(CameraState.Type.CLOSED))
        }
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        /** A completed future of the application's one provider. */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val application = context.applicationContext
            val provider = instance?.takeIf { it.context === application }
                ?: ProcessCameraProvider(application).also { instance = it }
            return CallbackToFutureAdapter.getFuture { it.set(provider) }
        }
    }
}
