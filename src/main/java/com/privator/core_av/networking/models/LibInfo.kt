package com.privator.core_av.networking.models

/**
 * The library build, as told to the room on joining
 */
data class LibInfo(val applicationId: String, val version: String)
