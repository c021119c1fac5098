/*
 * Tests the video frame path: an NV21 test pattern and its rotations, snapshots written as JPEG
 * and bitmap, WebRtcFrameDispatcher feeding a local video track, and RepeatingCapturerObserver.
 * Frames are posted to a handler, and drain waits until that handler has run everything queued.
 * Sinks and listeners run on other threads, so results go into thread-safe lists or atomics and
 * are polled with await or with sleeps.
 */
package app.video

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.video.capture.RepeatingCapturerObserver
import app.video.capture.WebRtcFrameDispatcher
import app.video.yuv.toVideoFrame
import app.video.yuv.toYuvFrame
import com.privator.core_av.await
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.VideoFrame
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.startSdk
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.MediaStream
import org.webrtc.NV21Buffer
import org.webrtc.VideoSink

/**
 * Both sides are even, so the 4:2:0 chroma planes are exactly 16 by 8.
 */
private const val W = 32
private const val H = 16
/**
 * Each sample's value comes from its position, so a misplaced byte shows up. At row 1, column 2
 * the Y value is 34, U is 18 and V is 146. Y values past 127 wrap when stored as bytes.
 */
private fun y(r: Int, c: Int) = r * W + c
private fun u(r: Int, c: Int) = r * 16 + c
private fun v(r: Int, c: Int) = 128 + r * 16 + c

/** NV21 bytes of a W x H pattern with distinct neighbours. */
private fun pattern() = ByteArray(W * H * 3 / 2).also { b ->
    for (r in 0 until H) for (c in 0 until W) b[r * W + c] = y(r, c).toByte()
    for (r in 0 until H / 2) for (c in 0 until W / 2) {
        // After the Y plane, NV21 stores one interleaved V,U pair per 2x2 block. The pair for
        // chroma row 1, column 2 therefore starts at 512 + (16 + 2) * 2 = 548.
        val i = W * H + (r * W / 2 + c) * 2
        b[i] = v(r, c).toByte(); b[i + 1] = u(r, c).toByte()
    }
}

/** The pattern's NV21 bytes turned clockwise by [rot] (0, 90 or 180). */
private fun rotated(rot: Int): ByteArray {
    fun plane(w: Int, h: Int, px: (Int, Int) -> Int): List<Byte> {
        val dw = if (rot == 90) h else w
        return (0 until w * h).map { i ->
            val (r, c) = i / dw to i % dw
            // Maps each output position back to its source sample. At 90 degrees, output (r, c)
            // reads source row h-1-c, column r, so the first output byte is the bottom-left source
            // sample; at 180 degrees it reads the opposite corner.
            when (rot) { 0 -> px(r, c); 90 -> px(h - 1 - c, r); else -> px(h - 1 - r, w - 1 - c) }.toByte()
        }
    }
    // The chroma planes are turned separately, then interleaved again as V, U to restore NV21
    // order.
    val vu = plane(W / 2, H / 2, ::v).zip(plane(W / 2, H / 2, ::u)).flatMap { listOf(it.first, it.second) }
    return (plane(W, H, ::y) + vu).toByteArray()
}

private fun drain(handler: Handler) {
    val done = CountDownLatch(1)
    // The looper runs posts in order, so once this one runs every earlier post has run; the
    // 5-second limit fails the test instead of letting it hang.
    handler.post { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
}

@RunWith(RobolectricTestRunner::class)
class FramesTest {

    private fun dispatcher(id: String, stream: (MediaStream) -> Unit = {}): WebRtcFrameDispatcher {
        val factory = startSdk().peerConnectionFactory
        val mediaStream = factory.createLocalMediaStream(id)
        return WebRtcFrameDispatcher(id, mediaStream, false, factory).apply { init(); stream(mediaStream) }
    }

    @Test
    fun snapshotTakesTheLatestFrameRotatedOnTheMainThreadAndWritesJpegAndBitmap() {
        val d = dispatcher("snap").apply { start() }
        val got = CopyOnWriteArrayList<YuvFrame>()
        val threads = CopyOnWriteArrayList<Thread>()
        val listener = object : CaptureFrameListener {
            override fun onSuccess(frame: YuvFrame) { threads += Thread.currentThread(); got += frame }
            override fun onError(message: String) = throw AssertionError(message)
        }
        // The repeater keeps sending the latest frame, so the next one after it is the same picture.
        for ((n, rot) in listOf(0, 90, 180).withIndex()) {
            d.dispatch(VideoFrame.create(ByteBuffer.wrap(pattern()), W, H, rot)); drain(d.handler)
            d.captureFrame(listener)
            await { got.size == n + 1 }
            val f = got[n]
            // At 90 degrees width and height swap, so the snapshot is 16 by 32; the other
            // rotations stay 32 by 16.
            assertEquals(listOf(rot, if (rot == 90) H else W, if (rot == 90) W else H), listOf(f.rotation, f.width, f.height))
            assertArrayEquals("rotation $rot", rotated(rot), f.byteArray)
        }
        assertTrue(threads.all { it == Looper.getMainLooper().thread })
        // A request takes one frame only.
        Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, got.size)
        d.dispose()

        val dir = Files.createTempDirectory("frames").toFile()
        val plainFile = File(dir, "plain").apply { writeText("") }
        var jpeg: File? = null
        var bitmap: Bitmap? = null
        val errors = CopyOnWriteArrayList<String>()
        // The 90-degree snapshot is written three ways: to a JPEG path whose folders do not exist
        // yet, to a cropped bitmap, and to a path under a plain file, which must report one error.
        got[1].writeToFile(File(dir, "a/b.jpg").path, { jpeg = it }, { errors += it })
        got[1].writeToBitmap(Rect(2, 4, 12, 24), 80, { bitmap = it }, { errors += it })
        got[1].writeToFile(File(plainFile, "x.jpg").path, { jpeg = null }, { errors += it })
        await { jpeg != null && bitmap != null && errors.size == 1 }
        // A JPEG file starts with the bytes 0xFF 0xD8 0xFF, which are -1, -40 and -1 as signed
        // bytes.
        assertArrayEquals(byteArrayOf(-1, -40, -1), jpeg!!.readBytes().copyOf(3))
        // Rect(2, 4, 12, 24) spans 10 columns and 20 rows, which fits inside the 16 by 32 frame.
        assertEquals(listOf(10, 20), listOf(bitmap!!.width, bitmap!!.height))
    }

    @Test
    fun ownFramesReachTheTrackSinksOnlyWhileStarted() {
        val bytes = pattern()
        val yuv = VideoFrame.create(ByteBuffer.wrap(bytes), W, H)
        assertArrayEquals(bytes, yuv.byteArray)
        // The WebRTC frame runs its release callback once, when its last reference goes.
        var freed = 0
        yuv.toVideoFrame { freed++ }.apply { retain(); release(); assertEquals(0, freed); release() }
        assertEquals(1, freed)
        // Converting a frame releases the I420 buffer it takes, so the frame's last release frees it.
        val plane = { size: Int -> ByteBuffer.allocateDirect(size) }
        val i420 = JavaI420Buffer.wrap(W, H, plane(W * H), W, plane(W * H / 4), W / 2, plane(W * H / 4), W / 2) { freed++ }
        org.webrtc.VideoFrame(i420, 0, 0).apply { toYuvFrame(); release() }
        assertEquals(2, freed)

        val seen = CopyOnWriteArrayList<String>()
        val sink = VideoSink { frame ->
            val i = frame.buffer.toI420()
            // A frame of another width counts as black. Otherwise, its first W*H Y bytes are
            // compared with the pattern's Y plane.
            seen += if (i.width != W) "black" else if (ByteArray(W * H).apply { i.dataY.get(this) }.contentEquals(bytes.copyOf(W * H))) "own" else "other"
            i.release()
        }
        val d = dispatcher("own") { it.videoTracks.single().addSink(sink) }
        d.dispatch(yuv); drain(d.handler)
        // Before start, a dispatched frame reaches no sink.
        assertTrue(seen.isEmpty())
        // Black frames until ours, then ours again every 33 ms until the dispatcher stops.
        d.start(); Thread.sleep(100); d.dispatch(yuv); Thread.sleep(150); drain(d.handler)
        assertEquals("black", seen.first())
        assertEquals(listOf("own"), seen.dropWhile { it == "black" }.distinct())
        // 150 ms at one frame every 33 ms allows about 4 repeats, so at least 3 are required.
        assertTrue(seen.count { it == "own" } >= 3)
        d.stop(); Thread.sleep(50); drain(d.handler)
        val n = seen.size
        // A frame dispatched after stop adds nothing, even 100 ms later.
        d.dispatch(yuv); drain(d.handler); Thread.sleep(100)
        assertEquals(n, seen.size)
        d.dispose()
    }

    @Test
    fun dispatchersSharingAnIdKeepTheirSourceAndThreadUntilTheLastIsDisposed() {
        val factory = startSdk().peerConnectionFactory
        val frames = AtomicInteger()
        val first = WebRtcFrameDispatcher("shared", factory.createLocalMediaStream("a"), false, factory).apply { init() }
        val stream = factory.createLocalMediaStream("b")
        val second = WebRtcFrameDispatcher("shared", stream, false, factory).apply { init(); start() }
        stream.videoTracks.single().addSink(VideoSink { frames.incrementAndGet() })
        // Disposing the first dispatcher must not stop frames on the second one's track, because
        // the source and thread behind the shared id stay alive while the second holds them.
        first.dispose()
        val n = frames.get()
        Thread.sleep(150)
        assertTrue(frames.get() > n)
        second.dispose()
        // Disposing the last holder ends the handler thread; join waits up to 5 seconds for it to
        // end.
        second.handler.looper.thread.join(5_000)
        assertFalse(second.handler.looper.thread.isAlive)
    }

    @Test
    fun repeatingObserverRepeatsTheLatestFrameEvery33msBlackBeforeTheFirstUntilStoppedOrReleased() {
        val thread = HandlerThread("frames").apply { start() }
        val handler = Handler(thread.looper)
        val frames = CopyOnWriteArrayList<String>()
        val observer = RepeatingCapturerObserver(object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: org.webrtc.VideoFrame) {
                val i = frame.buffer.toI420()
                // Each frame is logged as its size, its rotation and its first Y, U and V values.
                frames += "${i.width}x${i.height}@${frame.rotation} " + listOf(i.dataY, i.dataU, i.dataV).map { it[0].toInt() and 0xFF }
                i.release()
            }
        }, handler)
        // Returns true when no frame arrives for ms milliseconds after in-flight posts have
        // finished, that is, when the repeater has stopped.
        fun stillAfter(ms: Long): Boolean {
            Thread.sleep(50); drain(handler)
            val n = frames.size
            Thread.sleep(ms)
            return n == frames.size
        }
        val freed = AtomicInteger()
        // Posts a 90-degree pattern frame on the handler thread and drops the test's own reference
        // to it, so freed counts only releases done by the observer.
        fun pass() = handler.post {
            org.webrtc.VideoFrame(NV21Buffer(pattern(), W, H) { freed.incrementAndGet() }, 90, 0).apply { observer.onFrameCaptured(this); release() }
        }

        val start = System.nanoTime()
        observer.startCapture()
        Thread.sleep(300)
        val n = frames.size
        val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        // The count must fit the 33 ms period: about 300 ms gives at least 4 frames and at most
        // elapsed/33 + 2, which is 11 for 300 ms.
        assertTrue("$n frames in $elapsedMs ms", n >= 4 && n <= elapsedMs / 33 + 2)
        // Before any frame is passed, only a 640 by 480 frame with Y 16 and U and V 128 is
        // repeated.
        assertEquals("640x480@0 [16, 128, 128]", frames.distinct().single())
        // The source keeps the frame that went through and releases the one it replaces.
        pass(); Thread.sleep(150); drain(handler)
        // The pattern's first samples are Y 0, U 0 and V 128, so after the black frames only the
        // passed frame repeats, with its rotation of 90 kept.
        assertEquals(listOf("32x16@90 [0, 0, 128]"), frames.drop(n).dropWhile { it.startsWith("640") }.distinct())
        assertTrue(frames.count { it.startsWith("32") } >= 3)
        pass(); drain(handler)
        // The second pass replaced the first frame, whose release callback ran once; the second
        // frame is still held.
        assertEquals(1, freed.get())
        observer.stopCapture()
        assertTrue(stillAfter(150))
        val m = frames.size
        observer.startCapture()
        Thread.sleep(150)
        observer.release()
        assertTrue(m < frames.size)
        assertTrue(stillAfter(150))
        // Restarting after a stop repeats again, and release then ends the repeats and frees the
        // held frame, bringing the count to 2.
        assertEquals(2, freed.get())
        thread.quitSafely()
    }
}
