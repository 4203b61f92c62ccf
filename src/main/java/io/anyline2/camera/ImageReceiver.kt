/*
 * A single-slot holder: each receive replaces the previous frame, and listeners are handed the
 * holder rather than the frame.
 */
package io.anyline2.camera

import io.anyline2.model.AnylineImage

/** Receives camera frames; the image listener reads the latest one from the receiver it is handed. */
open class ImageReceiver {
    /**
     * Volatile, so a read on another thread sees the latest frame written.
     */
    @Volatile
    var image: AnylineImage? = null
        private set

    fun receive(image: AnylineImage) {
        this.image = image
    }
}

/** Takes the camera's frames in the format its config asks for, while it is active. */
interface ImageListener {
    val outputImageConfig: ImageReceiverConfig
    val isActive: Boolean
    fun onImageAvailable(imageReceiver: ImageReceiver)
}
