package com.privator.core_av.capturer
import app.capture.permission.ResolutionScorer
import org.junit.Test
import kotlin.math.min
class ProbeCaptureTmpTest {
    @Test fun probe() {
        for ((w, h) in listOf(1080 to 1920, 1440 to 2560, 720 to 1280, 1080 to 2340, 480 to 800, 1920 to 1080, 1200 to 1920, 600 to 1024, 1440 to 3200, 320 to 480, 2560 to 1600)) {
            val r = ResolutionScorer(min(w, 720), min(h, 1280)).findBestResolution(w, h)
            val m = ResolutionScorer(min(w, 720), min(h, 1280)).findBestResolutionFromMin(w, h)
            println("PROBE $w x $h -> ${r.width}x${r.height} fromMin ${m.width}x${m.height}")
        }
    }
}
