/*
 * Stand-in for CameraX's ProcessCameraProvider (not served): binds capture use cases to the first
 * camera, among those Android's CameraManager lists, that the selector's filters keep.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * Records the id of the first camera the selector keeps on each bound use case, and unbindAll
 * clears those ids.
 */
class ProcessCameraProvider private constructor(private val context: Context) {
    private val bound = mutableListOf<ImageCapture>()

    fun unbindAll() {
        bound.forEach { it.cameraId = null }
        bound.clear()
    }

    /** Throws IllegalArgumentException when no camera passes the selector. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: ImageCapture?) {
        // Unlike CameraX, this ignores the lifecycle owner and returns no Camera.
        val cameraIds = context.getSystemService(CameraManager::class.java).cameraIdList
        val camera = cameraSelector.filter(cameraIds.map { CameraInfo(it) }).firstOrNull()
            ?: throw IllegalArgumentException("No available camera can be found")
        useCases.filterNotNull().forEach {
            it.cameraId = camera.cameraId
            bound.add(it)
        }
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider(context)) }
    }
}
