package com.privator.core_av.capturer

/**
 * Reported to capturer observers when a capturer fails.
 */
class CapturerException(message: String) : Exception(message)
