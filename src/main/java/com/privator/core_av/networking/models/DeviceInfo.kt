package com.privator.core_av.networking.models

/**
 * The device, as told to the room on joining
 */
data class DeviceInfo(val osVersion: String, val sdkVersion: String, val manufacturer: String, val abis: String, val device: String)
