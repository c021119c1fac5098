package com.privator.core_av.capturer

/**
 * Lifecycle states of a capturer.
 */
enum class CapturerState {
    RUNNING, PAUSED, DESTROYED
}
