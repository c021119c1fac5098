/*
 * Combines an optional video controller and an optional audio controller into one capture session
 * for a stream. It moves them through DESTROYED, RUNNING and PAUSED and reports each change to
 * registered observers. Start works only from DESTROYED, pause only from RUNNING and resume only
 * from PAUSED, and teardown does nothing if already destroyed. The capturer also listens to the
 * video controller: a stop becomes a pause that leaves audio running, and a failure or disposal
 * tears everything down. Destruction of the bound activity tears it down too.
 */
package app.capture.stream

import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObservable
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispose as disposeAudio
import com.privator.core_av.capturer.audio.init as initAudio
import com.privator.core_av.capturer.audio.start as startAudio
import com.privator.core_av.capturer.audio.stop as stopAudio
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.VideoControllerObserver
import com.privator.core_av.capturer.video.dispose as disposeVideo
import com.privator.core_av.capturer.video.observers
import com.privator.core_av.capturer.video.init as initVideo
import com.privator.core_av.capturer.video.start as startVideo
import com.privator.core_av.capturer.video.stop as stopVideo
import com.privator.core_av.utils.logging.CoreLogger

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.UUID

class StreamCapturer<V : VideoController<*, *>, A : AudioController>(
    activity: AppCompatActivity,
    override val stream: Stream,
    override val video: V?,
    override val audio: A?,
    observer: CapturerObserver<V, A>? = null
) : Capturer<V, A>, VideoControllerObserver, InvocationHandler {

    override val id: String = UUID.randomUUID().toString()
    /**
     * The initial DESTROYED value is what lets the first start call proceed.
     */
    override var state: CapturerState = CapturerState.DESTROYED

    @Transient
    var observable: CapturerObservable<V, A> = CapturerObservable()
    /**
     * Throws NullPointerException at construction if no PrivatorCoreAV instance exists yet.
     */
    private val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV

    // Assigning a reference with a live activity destroys this capturer together with that activity.
    var activityRef: WeakReference<AppCompatActivity>? = null
        set(value) {
            // Only a reference that still holds an activity gets bound; a null or cleared
            // reference is stored without binding anything.
            value?.get()?.let {
                LifecyleBinder.bind(it, object : LifecycleEvents {
                    override fun create() {}

                    override fun start() {}

                    override fun resume() {}

                    override fun pause() {}

                    override fun stop() {}

                    override fun destroy() {
                        // Harmless if the capturer was already torn down, because dispose returns
                        // early when the state is DESTROYED.
                        this@StreamCapturer.destroy()
                    }
                })
            }
            field = value
        }
    /**
     * These snapshots are refreshed on every pause and written back on resume. An absent
     * controller yields false.
     */
    private var videoEnabledBeforePause = video?.videoEnabled ?: false
    private var audioEnabledBeforePause = audio?.audioEnabled ?: false

    init {
        // Assigned here, not by an initializer, so that the setter binds the activity.
        activityRef = WeakReference(activity)
        observer?.let { addCapturerObserver(it) }
    }

    override fun addCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A> {
        observable.addObserver(observer)
        return this
    }

    override fun removeCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A> {
        observable.removeObserver(observer)
        return this
    }

    override fun removeAllObservers() {
        observable.removeAllObservers()
    }

    override fun start() {
        // Repeated calls while running or paused are ignored.
        if (state != CapturerState.DESTROYED) return
        coreAV.logger?.info(CoreLogger.CAPTURER, message = "Starting capturer")
        video?.let {
            // This throws if the controller has no observer list. It is registered before init and
            // start, so state changes raised during them reach onStateChanged.
            it.observers!!.add(this)
            it.initVideo()
            it.startVideo()
        }
        audio?.let {
            it.initAudio()
            it.startAudio()
        }
        coreAV.logger?.info(CoreLogger.CAPTURER, message = "Capturer started")
        // Set only after both controllers started, so an exception from either leaves the state at
        // DESTROYED.
        state = CapturerState.RUNNING
        observable.onCapturerStarted(this, stream)
    }

    override fun onStateChanged(state: VideoController.State) {
        video?.let {
            when (state) {
                VideoController.State.DISPOSED -> destroy()
                VideoController.State.FAILED -> reportFailure(CapturerException(" Capturer failed."))
                // For example, an explicit pause sets PAUSED before calling stopVideo, so a
                // STOPPED report from that stop reaches this nested pause and returns early.
                VideoController.State.STOPPED -> pause { options -> options.pauseAudio = false }
                else -> {}
            }
        }
    }

    /**
     * The lambda edits a fresh options object. It is neither invoked nor applied unless running,
     * and the returned object carries the caller's choices.
     */
    override fun pause(options: ((Capturer.PauseOptions) -> Unit)?): Capturer.PauseOptions {
        val pauseOptions = Capturer.PauseOptions()
        if (state != CapturerState.RUNNING) return pauseOptions
        options?.invoke(pauseOptions)
        // Flags are saved even for a controller the options leave running.
        videoEnabledBeforePause = video?.videoEnabled ?: false
        audioEnabledBeforePause = audio?.audioEnabled ?: false
        state = CapturerState.PAUSED
        if (pauseOptions.pauseVideo) video?.stopVideo()
        if (pauseOptions.pauseAudio) audio?.stopAudio()
        observable.onCapturerPaused(this)
        return pauseOptions
    }

    override fun resume(options: ((Capturer.ResumeOptions) -> Unit)?): Capturer.ResumeOptions {
        val resumeOptions = Capturer.ResumeOptions()
        if (state != CapturerState.PAUSED) return resumeOptions
        options?.invoke(resumeOptions)
        // The saved flag is restored before starting, so a track that was disabled before the
        // pause comes back disabled.
        if (resumeOptions.resumeVideo) video?.apply { videoEnabled = videoEnabledBeforePause; startVideo() }
        if (resumeOptions.resumeAudio) audio?.apply { audioEnabled = audioEnabledBeforePause; startAudio() }
        // The state becomes RUNNING even if the options resume neither controller.
        state = CapturerState.RUNNING
        observable.onCapturerResumed(this)
        return resumeOptions
    }

    /**
     * Clearing observers runs after onCapturerDestroyed, so observers still receive that event.
     */
    override fun destroy() = dispose { removeAllObservers() }

    private fun dispose(option: () -> Unit) {
        if (state == CapturerState.DESTROYED) return
        // The state flips first, so re-entrant calls, such as the activity hook or a controller
        // report during disposal, return at the check above.
        state = CapturerState.DESTROYED
        coreAV.logger?.info(CoreLogger.CAPTURER, message = "Capturer disposing")
        // Detaching before disposeVideo keeps the controller's own DISPOSED report from reaching
        // this capturer.
        video?.observers?.remove(this)
        video?.disposeVideo()
        audio?.disposeAudio()
        stream.mediaStream = null
        activityRef?.clear()
        // Assigning null goes through the setter but binds nothing.
        activityRef = null
        observable.onCapturerDestroyed(this)
        option()
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun invoke(proxy: Any?, method: Method?, args: Array<Any>?): Any? {
        // Each proxied call is forwarded to the same method on this capturer. Exceptions thrown by
        // the target arrive wrapped in InvocationTargetException, and a null method yields null.
        return if (args == null || args.isEmpty()) method?.invoke(this)
        else method?.invoke(this, *args)
    }

    /**
     * On FAILED, the order is: the state turns DESTROYED, the controllers are disposed,
     * onCapturerDestroyed fires, then onCapturerError, then observers are cleared. If the capturer
     * is already destroyed, no error is reported.
     */
    private fun reportFailure(capturerException: CapturerException) =
        dispose { observable.onCapturerError(this, capturerException); removeAllObservers() }
}
