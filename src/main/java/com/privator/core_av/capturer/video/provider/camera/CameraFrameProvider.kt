package com.privator.core_av.capturer.video.provider.camera

import androidx.appcompat.app.AppCompatActivity
import app.capture.frame.camera.CameraFrameProviderImpl
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import java.lang.ref.WeakReference

/**
 * Video frame provider for devices camera
 */
interface CameraFrameProvider : FrameProvider {

    /**
     * Provides the list of front facing camera video feeder
     */
    val frontCameraFeeders: List<CameraVideoFeeder>

    /**
     * Provides the list of back facing camera video feeder
     */
    val backCameraFeeders: List<CameraVideoFeeder>

    /**
     * Provides the feeder used by this provider
     */
    val currentCameraFeeder: CameraVideoFeeder

    /**
     * Sets the camera feeder to use during capture
     * @param feederCamera camera feeder to use for capture. See [backCameraFeeders], [frontCameraFeeders]
     * @param cameraFeederChangeListener change listener: called when the feeder actually changes
     * @return [CameraFrameProvider] self
     */
    fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    /**
     * Switches the camera feeder
     * @param cameraFeederChangeListener change listener: called when the feeder actually changes
     * @see setVideoFeeder
     */
    fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    /**
     * Gets nearest supported capture quality to the desired one
     * @param desiredFrameQuality desired frame quality
     * @return [FrameQuality] nearest supported frame quality
     */
    fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality

    companion object {
        /**
         * Only a weak reference is kept, so once nothing else holds the provider it can be garbage
         * collected and the next call creates a new one.
         */
        private var currentProvider: WeakReference<CameraFrameProvider>? = null

        /**
         * Gets the current started provider or creates a new instance of [CameraFrameProvider]
         * @param context [AppCompatActivity]
         * @return [CameraFrameProvider]
         */
        internal fun get(context: AppCompatActivity): CameraFrameProvider {

            val provider = currentProvider?.get()
            // A remembered provider is reused only while STARTED; a collected, never-started or
            // stopped one is replaced below.
            if (provider != null && provider.state == FrameProvider.State.STARTED) return provider

            // The new instance becomes the remembered provider even before it starts, replacing
            // any earlier one.
            return CameraFrameProviderImpl(context).also { currentProvider = WeakReference(it) }
        }
    }
}
