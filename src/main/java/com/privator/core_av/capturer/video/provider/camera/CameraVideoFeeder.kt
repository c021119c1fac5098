package com.privator.core_av.capturer.video.provider.camera

import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Video feeder of the camera.
 */
sealed class CameraVideoFeeder(open val device: String, open val supportedFormats: List<FrameQuality>) {

    /**
     * Represents a feeder able to feed frames with its device front camera.
     */
    data class FRONT_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder(device, supportedFormats)

    /**
     * Represents a feeder able to feed frames with its device back camera.
     */
    data class BACK_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder(device, supportedFormats)


    /**@suppress**/
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraVideoFeeder) return false
        /**
         * Only the device identifies a feeder in this check; supportedFormats and the front or
         * back subtype are not compared.
         */
        if (device != other.device) return false
        return true
    }

    /**@suppress**/
    override fun hashCode(): Int {
        // Hashes the device alone, matching the check above.
        return device.hashCode()
    }
}
