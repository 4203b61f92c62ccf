/*
 * Maps the LensFacing enum onto CameraX camera selection. findDesiredCamera walks the preferred
 * facing and then the fallbacks, and each facing resolves through findCamera or
 * findUltrawideCamera. Both read camera2 characteristics through CameraManager and wrap the result
 * with withFeatures. The main camera is the first back camera in the provider's order, and the
 * ultra-wide camera is chosen by comparing first focal lengths against it.
 */
package io.anyline2.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import io.anyline2.camera.CameraFeatures.LensFacing

/** Picks CameraX cameras by the side they face; the main camera is the first back camera. */
object CameraFeaturesX {

    /** A camera's selector, its features and its CameraSelector.LENS_FACING_* value. */
    class CameraSelectorWithFeatures(
        val cameraSelector: CameraSelector,
        val cameraFeatures: CameraFeatures,
        val lensFacing: Int
    )

    /**
     * The first camera that fits the preferred facing, then each fallback in order. ULTRAWIDE, or
     * BACK with a zoom ratio between 0 and 1, asks for the ultra-wide camera; BACK takes the main
     * camera where there is none.
     */
    fun findDesiredCamera(
        cameraManager: CameraManager,
        cameraProvider: ProcessCameraProvider,
        preferredLensFacing: LensFacing,
        fallbackLensFacings: List<LensFacing>,
        zoomRatio: Double
    ): CameraSelectorWithFeatures? = (listOf(preferredLensFacing) + fallbackLensFacings).firstNotNullOfOrNull {
        when (it) {
            LensFacing.ULTRAWIDE -> findUltrawideCamera(cameraManager, cameraProvider)
            // A zoom ratio of 0 (the unset value) or of 1 or more goes straight to the main
            // camera; with the test cameras, BACK and 0.5 picks camera 2.
            LensFacing.BACK -> (if (zoomRatio > 0.0 && zoomRatio < 1.0) findUltrawideCamera(cameraManager, cameraProvider) else null)
                ?: findMainCamera(cameraManager, cameraProvider)
            LensFacing.FRONT -> findCamera(cameraManager, cameraProvider, CameraSelector.LENS_FACING_FRONT, it)
            LensFacing.EXTERNAL -> findCamera(cameraManager, cameraProvider, CameraSelector.LENS_FACING_EXTERNAL, it)
            // UNDEFINED never matches, so it is skipped in a fallback list.
            LensFacing.UNDEFINED -> null
        }
    }

    fun findMainCamera(cameraManager: CameraManager, cameraProvider: ProcessCameraProvider) =
        findCamera(cameraManager, cameraProvider, CameraSelector.LENS_FACING_BACK, LensFacing.BACK)

    /** The first back camera whose focal length is shorter than the main camera's. */
    fun findUltrawideCamera(cameraManager: CameraManager, cameraProvider: ProcessCameraProvider): CameraSelectorWithFeatures? {
        val backCameras = cameraProvider.availableCameraInfos.filter { it.lensFacing == CameraSelector.LENS_FACING_BACK }
        // Returns null when there is no back camera at all.
        val mainFocalLength = focalLength(cameraManager, backCameras.firstOrNull() ?: return null)
        // The main camera never matches itself, since x < x is false, and a NaN focal length on
        // either side also makes the comparison false. Worked: a main focal length of 4.0 and
        // another back camera at 2.0 selects the 2.0 camera.
        return backCameras.firstOrNull { focalLength(cameraManager, it) < mainFocalLength }
            ?.let { withFeatures(cameraManager, it, LensFacing.ULTRAWIDE) }
    }

    private fun findCamera(
        cameraManager: CameraManager,
        cameraProvider: ProcessCameraProvider,
        cameraXLensFacing: Int,
        lensFacing: LensFacing
    ) = cameraProvider.availableCameraInfos.firstOrNull { it.lensFacing == cameraXLensFacing }
        ?.let { withFeatures(cameraManager, it, lensFacing) }

    private fun characteristics(cameraManager: CameraManager, cameraInfo: CameraInfo) =
        cameraManager.getCameraCharacteristics(Camera2CameraInfo.from(cameraInfo).cameraId)

    /** The camera's first focal length, NaN where it has none, so that it is never the shorter. */
    private fun focalLength(cameraManager: CameraManager, cameraInfo: CameraInfo) =
        characteristics(cameraManager, cameraInfo).get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.firstOrNull() ?: Float.NaN

    /**
     * For ULTRAWIDE the CameraX lens facing stays LENS_FACING_BACK, while the features carry
     * ULTRAWIDE.
     */
    private fun withFeatures(cameraManager: CameraManager, cameraInfo: CameraInfo, lensFacing: LensFacing) =
        CameraSelectorWithFeatures(
            cameraInfo.cameraSelector,
            CameraFeatures2(characteristics(cameraManager, cameraInfo), lensFacing),
            cameraInfo.lensFacing
        )
}
