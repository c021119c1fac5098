package com.privator.core_av

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.utils.logging.CoreLogger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Forgets the SDK singleton, so the next init builds a new one. */
fun resetSdk() {
    PrivatorCoreAV.setInstance(null)
    PrivatorCoreAV::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}

/** Starts the SDK from [builder] and waits until its core thread has made the PeerConnectionFactory. */
fun startSdk(builder: PrivatorCoreAV.Builder = PrivatorCoreAV.Builder(RuntimeEnvironment.getApplication())): PrivatorCoreAV {
    resetSdk()
    val av = PrivatorCoreAV.init(builder) as PrivatorCoreAV
    await { runCatching { av.peerConnectionFactory }.isSuccess }
    return av
}

/** A resumed AppCompatActivity with an AppCompat theme, and its controller. */
fun activityController(): ActivityController<AppCompatActivity> {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
    return controller.setup()
}

fun activity(): AppCompatActivity = activityController().get()

/** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A logger that keeps what reaches its five two-argument methods, as "level/tag/message". */
open class RecordingLogger(priority: Int = 2) : CoreLogger(priority) {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    override fun verbose(tag: String, message: String) { lines += "V/$tag/$message" }
    override fun debug(tag: String, message: String) { lines += "D/$tag/$message" }
    override fun info(tag: String, message: String) { lines += "I/$tag/$message" }
    override fun warn(tag: String, message: String) { lines += "W/$tag/$message" }
    override fun error(tag: String, message: String) { lines += "E/$tag/$message" }
}
