/*
 * Supplies the CameraX provider future and the executor used for frame analysis.
 */
package io.anyline2.di.camera

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CameraXProvider {
    fun getInstance(context: Context) = ProcessCameraProvider.getInstance(context)

    /**
     * Each call makes a new single-thread executor, so its tasks run one at a time, in order.
     */
    fun provideAnalyzerExecutorService(): ExecutorService = Executors.newSingleThreadExecutor()
}
