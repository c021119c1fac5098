/*
 * Holds the width, height and fps a provider starts with. The defaults are the camera values
 * 640x480 at 15 fps. The screen-share constants are not used as defaults.
 */
package com.privator.core_av.capturer.video.provider

data class FrameQuality(
        val width: Int = DEFAULT_CAMERA_WIDTH,
        val height: Int = DEFAULT_CAMERA_HEIGHT,
        val fps: Int = DEFAULT_CAMERA_FPS) {
    companion object {
        const val DEFAULT_CAMERA_WIDTH = 640
        const val DEFAULT_CAMERA_HEIGHT = 480
        const val DEFAULT_CAMERA_FPS = 15
        const val DEFAULT_SCREEN_SHARE_WIDTH = 720
        const val DEFAULT_SCREEN_SHARE_HEIGHT = 1280
        const val DEFAULT_SCREEN_SHARE_FPS = 15
    }
}
