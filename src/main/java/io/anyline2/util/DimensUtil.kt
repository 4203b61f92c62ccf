/*
 * A single helper that reads the current screen orientation from resources.
 */
package io.anyline2.util

import android.content.Context

object DimensUtil {
    /** The Configuration.ORIENTATION_* value of the context's configuration. */
    fun getScreenOrientation(context: Context) = context.resources.configuration.orientation
}
