/* Stand-in for CameraX's Camera2 interop (not served): the Camera2 id of a CameraInfo. */
package androidx.camera.camera2.interop

import androidx.camera.core.CameraInfo

class Camera2CameraInfo private constructor(val cameraId: String) {
    companion object {
        fun from(cameraInfo: CameraInfo) = Camera2CameraInfo(cameraInfo.cameraId)
    }
}
