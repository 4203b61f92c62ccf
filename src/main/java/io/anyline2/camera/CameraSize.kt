/*
 * A plain width and height pair, with value equality from the data class.
 */
package io.anyline2.camera

import android.util.Size

data class CameraSize(val width: Int, val height: Int) {
    constructor(size: Size) : this(size.width, size.height)
}
