// Stand-in for CameraX (androidx.camera.camera2.interop), which is not served here: only the members
// this project calls.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.core.CameraInfo

class Camera2CameraInfo private constructor(private val cameraInfo: CameraInfo) {
    val cameraId: String get() = cameraInfo.cameraId

    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = cameraInfo.characteristics.get(key)

    companion object {
        fun from(cameraInfo: CameraInfo) = Camera2CameraInfo(cameraInfo)
    }
}
