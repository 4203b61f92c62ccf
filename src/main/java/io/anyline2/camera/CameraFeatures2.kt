/*
 * Reads the zoom, focal length and sensor size keys once, at construction.
 */
package io.anyline2.camera

import android.hardware.camera2.CameraCharacteristics
import android.util.SizeF

/** A camera's features read from its camera2 characteristics. */
class CameraFeatures2(characteristics: CameraCharacteristics, lensFacing: LensFacing) : CameraFeatures(lensFacing) {
    /**
     * Null when the camera does not report the key; CameraConfig then keeps the preferred maximum
     * zoom.
     */
    val maxDigitalZoom: Float? = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
    val focalLengths: FloatArray? = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
    val sensorPhysicalSize: SizeF =
        characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: SizeF(0f, 0f)
}
