package io.anyline2.model

import android.media.Image

/** A YUV frame over the camera's image, with its crop origin and its upright width and height. */
class AnylineYuvImage(
    val image: Image,
    rotation: Int,
    val cropLeft: Int,
    val cropTop: Int,
    val width: Int,
    val height: Int,
    val isGrayOnly: Boolean
) : AnylineImage(rotation)
