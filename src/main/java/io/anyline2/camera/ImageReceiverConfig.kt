/*
 * Describes the frame format a listener wants: YUV, optionally gray only, or RGB.
 */
package io.anyline2.camera

class ImageReceiverConfig(private val format: ImageReceiverConfigFormat) {
    fun format() = format
}

sealed class ImageReceiverConfigFormat {
    class YUV(val isGrayOnly: Boolean) : ImageReceiverConfigFormat()
    object RGB : ImageReceiverConfigFormat()
}
