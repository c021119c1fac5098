package com.privator.core_av

import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * The public face of the core singleton: the shared Gson and HTTP stack, and its release.
 */
interface PrivatorCoreAVInterface {

    /**
     * The Gson used for every signaling message
     */
    val gson: Gson

    /**
     * The HTTP client used by the signaling connection
     */
    val httpStack: OkHttpClient

    /**
     * Frees the resources held by the core
     */
    fun release()
}
