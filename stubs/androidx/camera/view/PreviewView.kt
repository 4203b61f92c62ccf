// Stand-in for CameraX (androidx.camera.view), which is not served here: only the members this
// project calls. It draws no camera picture.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER
    /**
     * Ignores scale type and rotation, which CameraX's factory takes into account.
     */
    val meteringPointFactory = MeteringPointFactory(this)
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
