package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**
 * Video fps quality.
 */
enum class VideoFpsQuality(val quality: Int = -1) : VideoQuality {
    /**
     * Automatic fps. Gson reads and writes each constant as its quality number in string form.
     */
    @SerializedName("-1")
    AUTO(-1),

    /**
     * Low quality fps
     */
    @SerializedName("0")
    LOW_FPS(0),

    /**
     * Medium quality fps
     */
    @SerializedName("1")
    MEDIUM_FPS(1),

    /**
     * High quality fps
     */
    @SerializedName("2")
    HIGH_FPS(2)
}
