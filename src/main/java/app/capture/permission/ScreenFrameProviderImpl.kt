package app.capture.permission

import android.content.Intent
import android.graphics.Point
import android.media.projection.MediaProjection
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capture.frame.BaseFrameProvider
import app.capture.permission.ScreenCapturePermissionFragment.PermissionResult
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.webrtc.ScreenCapturerAndroid
import kotlin.math.min

/**
 * Implementation of the Screen frame provider. Screen frames come from MediaProjection, so no
 * capturer can exist until a permission result supplies the projection intent.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class ScreenFrameProviderImpl(context: AppCompatActivity, screenCapturer: ScreenCapturerAndroid? = null) : ScreenFrameProvider, BaseFrameProvider<ScreenCapturerAndroid>(context, screenCapturer) {

    /** the frame quality in use, detected to avoid black bands around the frame */
    override var frameQuality: FrameQuality = computeFrameQuality(context)
        set(value) {
            // An equal quality returns early so a running capturer is not reconfigured for
            // nothing.
            if (field == value) return
            field = value
            // Before permission is granted capturer is null, so only the stored quality changes.
            capturer?.changeCaptureFormat(value.width, value.height, value.fps)
        }

    /** projection intent */
    var projectionIntent: Intent? = null

    /** The frame source where permission has to be asked */
    var source: FrameSource? = null

    /** A job for the permission request */
    var job: Deferred<PermissionResult?>? = null

    /** The projection callback */
    var projectionCallback: MediaProjection.Callback? = object : MediaProjection.Callback() {
        override fun onStop() {
            // A stop of the projection disposes the whole provider.
            dispose()
        }
    }

    /** Create the screen source capturer*/
    override fun createCapturer(context: AppCompatActivity): ScreenCapturerAndroid? {
        // Returns null until startCapture has stored a permission result in projectionIntent.
        return projectionIntent?.let { ScreenCapturerAndroid(it, projectionCallback) }
    }

    /** initialize the frame source where permission has to be asked */
    init {
        // Must stay after the source declaration, or that property's null initializer would
        // overwrite the fragment.
        source = ScreenCapturePermissionFragment.ensureShown(context)
    }

    /**
     * Compute the frame quality based on the best available resolution maximizing
     * the screen real estate.
     *
     * @param activity [AppCompatActivity]
     * @return [FrameQuality]
     */
    private fun computeFrameQuality(activity: AppCompatActivity): FrameQuality {
        val realSize = Point()
        activity.windowManager.defaultDisplay.getRealSize(realSize)

        // The reference is the real screen size capped at 720x1280. On a 1080x1920 screen the
        // first candidate 720x1280 scores exactly 0, so it is returned.
        val resolution = ResolutionScorer(
                width = min(realSize.x, 720),
                height = min(realSize.y, 1280)
        ).findBestResolution(realSize.x, realSize.y)

        return FrameQuality(resolution.width, resolution.height, 15)
    }

    /**
     * Adjust quality to rotation
     *
     * @param value [FrameQuality]
     * @param check whether width and height have to be swapped
     * @return [FrameQuality]
     */
    private fun adjustQuality(value: FrameQuality, check: () -> Boolean) = if (check()) with(value) { FrameQuality(height, width, fps) } else value

    /**
     * Start capturing for this source
     *
     * @param success invoke in case of success
     * @param failure invoke in case of failure
     */
    fun startCapture(success: () -> Unit, failure: (() -> Unit)? = null) {
        // Only one permission request is ever made, and later calls attach to the same job.
        if (job == null) {
            job = CoroutineScope(Dispatchers.Main).async {
                val frameSource = source ?: return@async null
                // A missing source or a null result leaves projectionIntent null, which reports
                // failure below.
                val data = frameSource.awaitResolution() ?: return@async null
                projectionIntent = data.data
                data
            }
        }
        // This handler also runs on cancellation, and at once if the job has already completed.
        // Success requires projectionIntent to be set.
        job?.invokeOnCompletion { projectionIntent?.let { success() } ?: failure?.invoke() }
    }

    /**
     * on initialized. Awaits MediaProjection permission to showcase the screen
     *
     * @param frameDispatcher the frame dispatcher that consumes frames from this source
     */
    override fun onInit(frameDispatcher: FrameDispatcher) {
        // Base initialization waits for the permission, and denial disposes the provider.
        startCapture(
                success = { super.onInit(frameDispatcher) },
                failure = { dispose() }
        )
    }

    /**
     * on start. Starts capturing for MediaProjection permission to showcase the screen
     *
     * @param width the frame width
     * @param height the frame height
     * @param fps frames per second
     */
    override fun onStart(width: Int, height: Int, fps: Int) {
        // Every notification swaps width and height whatever rotation value arrives, then pushes
        // the new size to the dispatcher.
        source?.setRotationListener {
            val quality = adjustQuality(frameQuality) { true }
            frameQuality = quality
            dispatcher?.frameQuality = quality
        }
        // The passed size is ignored in favour of frameQuality. No failure callback is given here
        // because onInit already disposes on denial.
        startCapture({ super.onStart(frameQuality.width, frameQuality.height, frameQuality.fps) })
    }

    /**
     * Callback fired once capture has stopped.
     */
    override fun onStop() {
        super.onStop()
        // Capturers created after this point get no projection callback.
        projectionCallback = null
    }

    /**
     * Dispose this source capturer
     */
    override fun onDispose() {
        super.onDispose()
        projectionCallback = null
        job?.cancel()
        source?.dispose()
        source = null
    }
}
