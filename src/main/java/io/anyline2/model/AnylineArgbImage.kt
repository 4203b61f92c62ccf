/*
 * Exactly one of buffer and bitmap is set, because the primary constructor is private and each
 * public constructor passes null for the other.
 */
package io.anyline2.model

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** An RGB frame: either pixels in a buffer with their sizes, or a Bitmap. */
class AnylineArgbImage private constructor(
    val width: Int,
    val height: Int,
    val bufferWidth: Int,
    val bufferHeight: Int,
    val buffer: ByteBuffer?,
    val bitmap: Bitmap?,
    rotation: Int
) : AnylineImage(rotation) {
    constructor(width: Int, height: Int, bufferWidth: Int, bufferHeight: Int, buffer: ByteBuffer, rotation: Int) :
        this(width, height, bufferWidth, bufferHeight, buffer, null, rotation)

    /**
     * The bitmap form uses the bitmap's size for both the image size and the buffer size.
     */
    constructor(bitmap: Bitmap, rotation: Int) :
        this(bitmap.width, bitmap.height, bitmap.width, bitmap.height, null, bitmap, rotation)
}
