package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**
 * Video quality.
 */
enum class VideoResolutionQuality(val quality: Int = -1) : VideoQuality {
    /**
     * Automatic resolution. Gson maps each constant to its quality number as a string.
     */
    @SerializedName("-1")
    AUTO(-1),

    /**
     * Low video quality
     */
    @SerializedName("0")
    LOW(0),

    /**
     * High video quality
     */
    @SerializedName("1")
    HIGH(1)
}
