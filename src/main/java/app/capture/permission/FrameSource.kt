package app.capture.permission

import app.capture.permission.ScreenCapturePermissionFragment.PermissionResult

/**
 * ScreenFrameProviderImpl treats a null awaitResolution result as a failed permission request.
 */
internal interface FrameSource {

    /** Permission result for the frame source capturer */
    suspend fun awaitResolution(): PermissionResult?

    /** Listen for screen rotation */
    fun setRotationListener(rotationListener: (rotation: Int) ->  Unit)

    /** Dispose this source */
    fun dispose()
}
