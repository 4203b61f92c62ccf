/*
 * Base of the camera feature types, carrying only the chosen facing.
 */
package io.anyline2.camera

/** What is known of a camera: the side it faces, or ULTRAWIDE for the back camera with the wider lens. */
open class CameraFeatures(val lensFacing: LensFacing) {
    enum class LensFacing { UNDEFINED, BACK, FRONT, EXTERNAL, ULTRAWIDE }
}
