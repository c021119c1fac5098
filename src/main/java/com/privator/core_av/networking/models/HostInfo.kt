package com.privator.core_av.networking.models

/**
 * The app hosting the library, as told to the room on joining
 */
data class HostInfo(val appPackage: String, val appVersion: String)
