/*
 * Provides camera frames. createCapturer enumerates devices (Camera2 when supported, else
 * Camera1), sorts them into front and back feeder lists with their supported formats, and opens
 * the first device matching the current feeder's facing. Switching feeders goes through the
 * capturer's switchCamera, which updates currentFeeder only on success and then re-applies
 * frameQuality. Quality lookups search the current feeder's formats.
 */
package app.capture.frame.camera

import androidx.appcompat.app.AppCompatActivity
import app.capture.frame.BaseFrameProvider
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.capturer.video.provider.stop
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

class CameraFrameProviderImpl(
    context: AppCompatActivity, capturer: CameraVideoCapturer? = null
) : BaseFrameProvider<CameraVideoCapturer>(context, capturer), CameraFrameProvider {


    /**
     * Given to the capturer when it is created. Errors and freezes call fail with the camera's
     * message, or a fixed text when that is null. A disconnect calls stop, and the other events
     * are ignored.
     */
    var eventsHandler: CameraVideoCapturer.CameraEventsHandler? =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(s: String?) =
                fail(FrameProvider.Exception(s ?: "Camera failure."))

            override fun onCameraDisconnected() {
                stop()
            }

            override fun onCameraFreezed(s: String?) =
                fail(FrameProvider.Exception(s ?: "Camera freeze."))

            override fun onCameraOpening(s: String?) {}

            override fun onFirstFrameAvailable() {}

            override fun onCameraClosed() {}

        }

    /**
     * Filled by populateFeeders; a device that reports both facings goes into both lists.
     */
    private val frontFeeders: MutableList<CameraVideoFeeder> = mutableListOf()
    private val backFeeders: MutableList<CameraVideoFeeder> = mutableListOf()

    override val frontCameraFeeders: List<CameraVideoFeeder>
        get() = frontFeeders

    override val backCameraFeeders: List<CameraVideoFeeder>
        get() = backFeeders

    /**
     * The initial value only sets the facing. openCapturer replaces it with the first enumerated
     * camera of that facing.
     */
    var currentFeeder: CameraVideoFeeder = CameraVideoFeeder.FRONT_CAMERA("0", listOf(defaultQuality()))

    override val currentCameraFeeder: CameraVideoFeeder
        get() = currentFeeder

    override fun setVideoFeeder(
        feederCamera: CameraVideoFeeder, listener: CameraFeederChangeListener?
    ): CameraFrameProvider {
        // Asking for the feeder already in use returns at once without calling the listener. When
        // there is no capturer, nothing happens and the listener is never called.
        if (currentCameraFeeder == feederCamera) return this
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchError(s: String?) {
                // The listener always runs on the main thread.
                coreAV.mainThread.post { listener?.onFeederChanged(feederCamera, false) }
            }

            override fun onCameraSwitchDone(success: Boolean) {
                // currentFeeder changes only here, so after a switch error it still names the
                // previous camera.
                currentFeeder = feederCamera
                coreAV.mainThread.post { listener?.onFeederChanged(feederCamera, true) }
                // Re-applies the stored frameQuality to the camera just switched to.
                applyCaptureFormat()
            }
        }, feederCamera.device)
        return this
    }

    override fun switchVideoFeeder(listener: CameraFeederChangeListener?): CameraFrameProvider {
        // Toggles facing: a front feeder goes to the first back one, and any other goes to the
        // first front one. If that list is empty, nothing changes.
        val target = (if (currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA)
            backFeeders.firstOrNull()
        else
            frontFeeders.firstOrNull())
            ?: return this
        setVideoFeeder(target, listener)
        return this
    }

    /**
     * Looked up from the singleton on each access; the cast throws if the instance is of another
     * type.
     */
    private val coreAV: PrivatorCoreAV
        get() = PrivatorCoreAV.instance as PrivatorCoreAV

    private fun openCapturer(enumerator: CameraEnumerator): CameraVideoCapturer? {
        populateFeeders(enumerator)
        // When no camera was enumerated, this returns null and the capturer stays null.
        pickFeeder(currentCameraFeeder)
            ?.let {
                currentFeeder = it
                return enumerator.createCapturer(currentCameraFeeder.device, eventsHandler)
            }
            ?: return null
    }

    private fun pickFeeder(feeder: CameraVideoFeeder): CameraVideoFeeder? {
        // After this check, if the preferred list is empty the other list is non-empty, so first()
        // cannot throw.
        if (frontFeeders.isEmpty() && backFeeders.isEmpty()) return null
        return when (feeder) {
            is CameraVideoFeeder.FRONT_CAMERA ->
                frontFeeders.firstOrNull() ?: backFeeders.first()

            else ->
                backFeeders.firstOrNull() ?: frontFeeders.first()
        }
    }

    override fun createCapturer(context: AppCompatActivity): CameraVideoCapturer? {
        val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
            Camera2Enumerator(context.applicationContext)
        } else {
            Camera1Enumerator(false)
        }
        return openCapturer(enumerator)
    }

    override fun onDispose() {
        super.onDispose()
        eventsHandler = null
    }

    private fun findExactFormat(quality: FrameQuality) =
        currentCameraFeeder.supportedFormats.firstOrNull {
            it.width == quality.width && it.height == quality.height
        }

    private fun findMatchingAspectFormat(quality: FrameQuality) =
        currentCameraFeeder.supportedFormats.firstOrNull {
            // Rejects a format larger than the request in both dimensions or with a different
            // aspect ratio. With the ratio matching exactly, the first format no larger than
            // requested wins. For a 1280x720 request, 1920x1080 is rejected and 640x360 is
            // accepted (both about 1.778).
            val bothOffBounds = it.width > quality.width && it.height > quality.height
            val firstAspectRatio = it.width.toFloat() / it.height
            val secondAspectRatio = quality.width.toFloat() / quality.height
            !(bothOffBounds || firstAspectRatio != secondAspectRatio)
        }

    private fun defaultQuality() = FrameQuality(640,480,30)

    /**
     * Tries an exact width/height match, then a same-aspect smaller format, then 640x480 at 30
     * fps. The fps comes from the chosen format, not the request.
     */
    override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality =
        (findExactFormat(desiredFrameQuality)
            ?: findMatchingAspectFormat(desiredFrameQuality)
            ?: defaultQuality()).run {
            FrameQuality(width, height, fps)
        }

    private fun applyCaptureFormat() {
        coreAV.logger?.info(CoreLogger.CAPTURER, message = "New capturing format")
        coreAV.logger?.debug(CoreLogger.CAPTURER, message = "New capturing format $frameQuality")
        capturer?.changeCaptureFormat(frameQuality.width, frameQuality.height, frameQuality.fps)
    }

    private fun populateFeeders(enumerator: CameraEnumerator) {
        enumerator.deviceNames.forEach {
            val formats =
                enumerator.getSupportedFormats(it).map { format -> toFrameQuality(format) }
            if (enumerator.isFrontFacing(it))
                frontFeeders.add(CameraVideoFeeder.FRONT_CAMERA(it, formats))
            if (enumerator.isBackFacing(it))
                backFeeders.add(CameraVideoFeeder.BACK_CAMERA(it, formats))
        }
    }

    // WebRTC reports framerates multiplied by 1000
    private fun toFrameQuality(captureFormat: CameraEnumerationAndroid.CaptureFormat) =
        FrameQuality(
            width = captureFormat.width,
            height = captureFormat.height,
            fps = captureFormat.framerate.max / 1000
        )
}
