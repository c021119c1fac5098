package example

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper.getMainLooper
import android.util.Range
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.UUID

/**
 * Runs the example under Robolectric: two instances join the same room, each subscribes to the
 * other's camera, then both leave. Run by `bash example/run` (not part of `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleRun {

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    private fun loop(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    @Test
    fun twoExamplesSeeEachOther() {
        // The host has no camera: give it a front one.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        val cameras = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameras).addCamera("0", characteristics)

        val room = "example-" + UUID.randomUUID().toString().take(8)
        val examples = listOf("alice", "bob").map {
            Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra("name", it).putExtra("room", room)).setup()
        }
        val receiving = loop(30) { examples.all { it.get().receiving } }
        println(if (receiving) "== each example receives the other's stream; leaving" else "== timed out; leaving")
        // One leaves, the other sees its stream go, then leaves too. Both capture through the one
        // camera provider of this process, so the first to leave stops the other's capture too.
        examples.forEach { it.pause().stop().destroy(); loop(2) { false } }
        check(receiving) { "the examples did not receive each other's stream within 30 s" }
    }
}
