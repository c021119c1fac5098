package com.privator.core_av.publisher

/**
 * Why a recording request failed.
 */
class RecordingException(message: String) : Exception(message)
