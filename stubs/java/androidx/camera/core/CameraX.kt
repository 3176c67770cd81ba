/*
 * Stand-in for the parts of CameraX (androidx.camera, not served) that FlowActivity calls: camera
 * selection by filters and still capture to a file.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.io.File
import java.util.concurrent.Executor

/** One of the cameras Android's CameraManager lists. */
class CameraInfo internal constructor(internal val cameraId: String)

class CameraSelector private constructor(private val filters: List<(List<CameraInfo>) -> List<CameraInfo>>) {
    internal fun filter(cameraInfos: List<CameraInfo>) = filters.fold(cameraInfos) { infos, f -> f(infos) }

    class Builder {
        private val filters = mutableListOf<(List<CameraInfo>) -> List<CameraInfo>>()
        fun addCameraFilter(filter: (List<CameraInfo>) -> List<CameraInfo>) = apply { filters.add(filter) }
        fun build() = CameraSelector(filters)
    }
}

class ImageCaptureException(message: String?, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(private val resolution: Size) {
    /** Id of the camera this use case is bound to, null while unbound. */
    internal var cameraId: String? = null

    /** Writes a JPEG frame of the target size to the file, then calls back on the executor. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val error = try {
            checkNotNull(cameraId) { "Not bound to a valid Camera" }
            // The saved JPEG is a blank frame of the target size, not a picture from the bound
            // camera as in CameraX.
            val frame = Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888)
            outputFileOptions.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            null
        } catch (e: Exception) {
            ImageCaptureException(e.message, e)
        }
        executor.execute { if (error == null) callback.onImageSaved(OutputFileResults()) else callback.onError(error) }
    }

    class Builder {
        private var resolution = Size(640, 480)
        fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }
        fun build() = ImageCapture(resolution)
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }
}
