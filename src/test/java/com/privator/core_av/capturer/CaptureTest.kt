/*
 * Robolectric tests that drive the camera, screen and microphone capturers end to end against
 * shadow cameras, a shadowed projection result and an SDK that is rebuilt before each test. A
 * single observer turns every capturer callback into a word in a synchronized events list. Because
 * those callbacks and the frames arrive asynchronously, the tests wait on that list with await and
 * then assert the exact order. generatedFrames attaches a sink to the stream's first video track,
 * so tests can check the frame sizes that actually flow. Cameras registered through the shadow
 * CameraManager are removed partway through a test to provoke failures.
 */
package com.privator.core_av.capturer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import android.util.Range
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.DialogFragment
import app.audio.source.LocalAudioDispatcher
import app.capture.frame.camera.CameraFrameProviderImpl
import app.video.yuv.SourceRegistry
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.R
import com.privator.core_av.Stream
import com.privator.core_av.activity
import com.privator.core_av.activityController
import com.privator.core_av.await
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.observers
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.VideoSink
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * The fixed display qualifiers give every test in this class the same screen size and density, so
 * size-dependent capture results are repeatable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CaptureTest {

    /**
     * The list is synchronized because capturer callbacks may append to it while the test thread
     * reads it through await and assertEquals.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Every capturer built here gets this same object, so a single list shows the lifecycle of
     * whichever capturer a test is driving.
     */
    private val observer = object : CapturerObserver<VideoController<*, *>, AudioController> {
        override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) { events += "started" }
        override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) { events += "paused" }
        override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) { events += "resumed" }
        override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) { events += "error" }
        override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) { events += "destroyed" }
    }

    /**
     * This is a getter, so it is read again on each access. shadowOf wraps the application's
     * CameraManager so that tests can add and remove cameras.
     */
    private val cameras get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager)

    /**
     * startSdk resets the singleton and waits for the PeerConnectionFactory, so each test starts
     * with a fresh SDK.
     */
    @Before
    fun start() { startSdk() }

    /** A camera whose formats are the default sizes at up to 24 fps. */
    private fun addCamera(id: String, facing: Int) {
        // The characteristics are built empty, and only facing and one frame-rate range are set.
        // The formats the provider reports are the defaults at the top of that range, 24 fps, as
        // the first test asserts.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 24)))
        cameras.addCamera(id, characteristics)
    }

    /** Sizes of the generated frames reaching the stream's video track, "black" for uniform ones. */
    private fun generatedFrames(capturer: Capturer<*, *>): List<String> {
        // The sink appends to this list while await polls it from the test thread, so the list is
        // synchronized.
        val sizes: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // The `!!` and the `[0]` assume the capturer has started and its stream already holds a
        // video track.
        capturer.stream.mediaStream!!.videoTracks[0].addSink(VideoSink { frame ->
            val i420 = frame.buffer.toI420()
            // The first two luma bytes are compared. Equal bytes count as a uniform frame and are
            // recorded as "black". Different bytes count as a real picture and are recorded by
            // size, for example "640x480".
            sizes += if (i420.dataY.get(0) != i420.dataY.get(1)) "${i420.width}x${i420.height}" else "black"
            // toI420 yields a reference-counted buffer, so it is released here once the sample is
            // taken.
            i420.release()
        })
        return sizes
    }

    @Test
    fun cameraCapturerStreamsTheFrontCameraAndFollowsItsLifecycle() {
        addCamera("0", LENS_FACING_BACK)
        addCamera("1", LENS_FACING_FRONT)
        // Both cameras exist, but the provider makes front camera "1" current, and "0" appears
        // only in the back list.
        val capturer = CapturerFactory.camera(activity(), withAudio = false, observer = observer)
        capturer.start()
        val provider = capturer.video!!.frameProvider as CameraFrameProviderImpl
        // These are the three default sizes the shadow camera reports, each at 24 fps, the upper
        // bound of the range set in addCamera.
        val formats = listOf(FrameQuality(1280, 720, 24), FrameQuality(640, 480, 24), FrameQuality(320, 240, 24))
        assertEquals(CameraVideoFeeder.FRONT_CAMERA("1", formats), provider.currentCameraFeeder)
        assertEquals(formats, provider.frontCameraFeeders.single().supportedFormats)
        assertEquals(CameraVideoFeeder.BACK_CAMERA("0", formats), provider.backCameraFeeders.single())
        val frames = generatedFrames(capturer)
        // From the camera's first frame on, the track carries only its picture.
        await { frames.count { it == "640x480" } >= 8 }
        // dropWhile skips the black frames sent before the camera's first frame. After that only
        // 640x480 may appear, which is the default capture size.
        assertEquals(listOf("640x480"), frames.toList().dropWhile { it == "black" }.distinct())

        // Exact size, then the same aspect no larger (1280x720 is larger than 640x360), then 640x480 at 30.
        assertEquals(FrameQuality(320, 240, 24), provider.getNearestCaptureQualitySupported(FrameQuality(320, 240, 60)))
        // 1920x1080 matches no size exactly. It has the same 16:9 aspect as 1280x720, which is no
        // larger, so 1280x720 at 24 is chosen.
        assertEquals(FrameQuality(1280, 720, 24), provider.getNearestCaptureQualitySupported(FrameQuality(1920, 1080)))
        assertEquals(FrameQuality(640, 480, 30), provider.getNearestCaptureQualitySupported(FrameQuality(640, 360)))

        val switched = mutableListOf<String>()
        // The switch toggles from the front camera to the back one. The listener records the
        // device, whether it succeeded, and whether it was called on the main looper.
        provider.switchVideoFeeder(object : CameraFeederChangeListener {
            override fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean) {
                switched += "${feeder.device}:$success:${Looper.myLooper() == Looper.getMainLooper()}"
            }
        })
        await { switched.isNotEmpty() }
        // "0:true:true" means the back camera was opened successfully and the callback ran on the
        // main thread.
        assertEquals(listOf("0:true:true"), switched)
        assertTrue(provider.currentCameraFeeder is CameraVideoFeeder.BACK_CAMERA)

        // The started controller is found again for its provider and stream, also after a collection.
        val collected = WeakReference(Any())
        // System.gc is only a request, so the loop repeats until a throwaway weakly held object is
        // cleared. This proves a collection really ran before the lookup.
        while (collected.get() != null) System.gc()
        // The lookup by provider, frame dispatcher and stream must return the very instance the
        // capturer holds.
        assertSame(capturer.video, VideoController.get(provider, capturer.video!!.frameDispatcher!!, capturer.stream))

        // The provider tells its observers on its own thread: its stop reaches the paused controller before the resume.
        val told = Collections.synchronizedList(mutableListOf<String>())
        // This probe observer records only onStop, which lets the test see that the provider
        // stopped before the capturer reported its pause.
        provider.observers.add(object : FrameProviderObserver {
            override fun onStart() {}
            override fun onStop() { told += "stop" }
            override fun onDispose() {}
            override fun onFailure(error: FrameProvider.Exception) {}
        })
        capturer.pause()
        // Both conditions are awaited because the provider's stop and the capturer's paused event
        // are delivered on different threads.
        await { "stop" in told && "paused" in events }
        capturer.resume()
        await { "resumed" in events }
        // After the resume the video controller is back in STARTED, not just reporting the event.
        assertEquals(VideoController.State.STARTED, capturer.video!!.state)
        capturer.destroy()
        await { "destroyed" in events }
        // The exact order also shows that no error was raised across pause, resume and destroy.
        assertEquals(listOf("started", "paused", "resumed", "destroyed"), events)
        assertEquals(FrameProvider.State.DISPOSED, provider.state)
        // destroy drops the stream's native media stream, so mediaStream reads as null afterwards.
        assertNull(capturer.stream.mediaStream)

        // With no front camera the back one opens; when it vanishes, reopening at a new format fails the capturer.
        cameras.removeCamera("1")
        events.clear()
        val back = CapturerFactory.camera(activity(), withAudio = false, observer = observer).apply { start() }
        val backProvider = back.video!!.frameProvider as CameraFrameProviderImpl
        assertEquals("0", backProvider.currentCameraFeeder.device)
        await { "started" in events }
        cameras.removeCamera("0")
        // Setting a new frame quality reopens the camera. Camera "0" has been removed, so the
        // reopen fails. The expected events put "destroyed" before "error".
        backProvider.frameQuality = FrameQuality(320, 240, 15)
        await { "error" in events }
        assertEquals(listOf("started", "destroyed", "error"), events)
        assertEquals(CapturerState.DESTROYED, back.state)
    }

    @Test
    fun screenCapturerAsksForProjectionAndStreamsTheScreen() {
        val activity = activity()
        // start shows a permission dialog fragment. Idling the main looper lets the fragment
        // transaction commit before it is looked up by tag.
        val capturer = CapturerFactory.screen(activity, observer = observer)
        capturer.start()
        shadowOf(activity.mainLooper).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("ScreenCapturePermissionFragment") as DialogFragment
        assertEquals(R.style.PrivatorCoreAvPermissionsDialogFragmentStyle, fragment.theme)
        val frames = generatedFrames(capturer)

        // This intent carries the projection extra, with an empty bundle as its value. It is
        // delivered as the data of a successful result.
        val grant = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Bundle())
        // receiveResult answers the activity the fragment started for a result, which triggers
        // capture at the portrait size asserted next.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, grant)
        // The portrait quality, 720x1280 at 15 fps, is set as soon as the result is handled,
        // before any frame is awaited.
        assertEquals(FrameQuality(720, 1280, 15), capturer.video!!.frameProvider.frameQuality)
        await { "720x1280" in frames }

        // A rotation swaps width and height.
        fragment.onConfigurationChanged(Configuration(fragment.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        await { "1280x720" in frames }
        capturer.destroy()

        // Denied: the provider is disposed and the capturer destroyed.
        events.clear()
        val denied = CapturerFactory.screen(activity, observer = observer).apply { start() }
        shadowOf(activity.mainLooper).idle()
        // A canceled result with no data is the refusal case, and it must end with the provider
        // disposed.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        await { "destroyed" in events }
        assertEquals(FrameProvider.State.DISPOSED, denied.video!!.frameProvider.state)
        assertEquals(CapturerState.DESTROYED, denied.state)
    }

    @Test
    fun microphoneTrackJoinsTheStreamAndKeepsItsMute() {
        // An audio-only capturer. start adds exactly one audio track to the stream, which single()
        // relies on.
        val capturer = CapturerFactory.audio(activity(), observer)
        capturer.start()
        val track = capturer.stream.mediaStream!!.audioTracks.single()
        assertTrue(track.enabled())
        // Turning off audioEnabled on the controller is reflected in both the stream's mute flag
        // and the track's enabled state.
        capturer.audio!!.audioEnabled = false
        assertTrue(capturer.stream.isAudioMuted)
        assertFalse(track.enabled())

        // A stream muted before init stays muted once its track is added.
        val muted = CapturerFactory.audio(activity())
        // The mute is set before start. Starting must apply it to the new track, and the
        // controller then reads audioEnabled as false.
        muted.stream.isAudioMuted = true
        muted.start()
        assertFalse(muted.stream.mediaStream!!.audioTracks.single().enabled())
        assertFalse(muted.audio!!.audioEnabled)

        // Destroying the activity destroys the capturer built with it.
        val screen = activityController()
        val bound = CapturerFactory.audio(screen.get()).apply { start() }
        screen.destroy()
        // No await is needed here: the capturer is DESTROYED as soon as the activity's destroy
        // returns.
        assertEquals(CapturerState.DESTROYED, bound.state)

        // Dispatchers sharing an id share its source until the last one is disposed.
        val factory = (PrivatorCoreAV.getInstance() as PrivatorCoreAV).peerConnectionFactory
        // Two dispatchers share the id "mic" but sit on separate local streams made by the SDK's
        // factory. init registers or reuses the source under that id.
        val dispatchers = List(2) { LocalAudioDispatcher("mic", factory.createLocalMediaStream("m$it"), factory).apply { init() } }
        val source = SourceRegistry.getSource("mic")
        dispatchers[0].dispose()
        // After one of the two dispatchers is disposed, the registry still returns the same
        // source.
        assertSame(source, SourceRegistry.getSource("mic"))
        dispatchers[1].dispose()
        assertNull(SourceRegistry.getSource("mic"))
    }
}
