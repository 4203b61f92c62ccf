/*
 * Maps Surface rotations onto frame orientations.
 */
package io.anyline2.camera

/** The rotation of the camera's frames: NONE, then one value for each Surface rotation, in order. */
enum class CameraOrientation {
    NONE, ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270;

    companion object {
        /**
         * The index is rotation + 1: ROTATION_90 (1) gives index 2, while -1 or 4 fall back to
         * NONE.
         */
        fun fromSurfaceRotation(rotation: Int): CameraOrientation = entries.getOrNull(rotation + 1) ?: NONE
    }
}
