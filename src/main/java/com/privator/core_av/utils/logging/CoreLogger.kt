package com.privator.core_av.utils.logging

import android.util.Log
import com.privator.android_common.logging.PriorityLogger

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

import org.webrtc.Loggable
import org.webrtc.Logging

/**
 * An abstract implementation of CoreLogger which enables all available targets.
 */
abstract class CoreLogger(priority: Int = Log.INFO) : PriorityLogger(priority) {

    /**
     * Target flags are distinct bits, so they can be combined with "or". For example, PUBLISHER or
     * ROOM gives 0x00A.
     */
    companion object {
        /**
         * Represents the logger targets.
         * When implementing the custom logger, this targets will serve you the parameter related to which class/component has triggered the logging  with a message.
         */
        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogTarget

        /**
         * Peer connection logging
         */
        const val PEER_CONNECTION = 0x001

        /**
         * Publisher logging
         */
        const val PUBLISHER = 0x002

        /**
         * Subscriber logging
         */
        const val SUBSCRIBER = 0x004

        /**
         * Room logging
         */
        const val ROOM = 0x008

        /**
         * Capturer logging
         */
        const val CAPTURER = 0x010

        /**
         * Video view logging
         */
        const val STREAM_VIDEO_VIEW = 0x020

        /**
         * Webrtc logging
         */
        const val WEBRTC = 0x040
    }

    /**
     * Return the targets that this logger is interested into.
     */
    @get:LogTarget
    override val target: Int = super.target or PEER_CONNECTION or PUBLISHER or SUBSCRIBER or ROOM or CAPTURER or STREAM_VIDEO_VIEW or WEBRTC

    /**
     * Representing the internal webrtc logger. The entire stack logging.
     */
    internal val webrtcLogger: Loggable = object : Loggable {
        // Bridges WebRTC stack log messages into this logger under the WEBRTC target.
        override fun onLogMessage(message: String, severity: Logging.Severity?, tag: String) {
            // Severities other than these four, including null, are dropped. No severity is routed
            // to debug.
            when (severity) {
                // Calls the target-taking overloads inherited from PriorityLogger, not the
                // two-argument abstract methods declared below.
                Logging.Severity.LS_VERBOSE -> verbose(WEBRTC, tag, message)
                Logging.Severity.LS_INFO -> info(WEBRTC, tag, message)
                Logging.Severity.LS_WARNING -> warn(WEBRTC, tag, message)
                Logging.Severity.LS_ERROR -> error(WEBRTC, tag, message)
                else -> {
                }
            }
        }
    }

    /**
     * @param tag the event tag to log [String]
     * @param message the message to log [String]
     */
    abstract override fun verbose(tag: String, message: String)

    /**
     * @param tag the event tag to log [String]
     * @param message the message to log [String]
     */
    abstract override fun info(tag: String, message: String)

    /**
     * @param tag the event tag to log [String]
     * @param message the message to log [String]
     */
    abstract override fun debug(tag: String, message: String)

    /**
     * @param tag the event tag to log [String]
     * @param message the message to log [String]
     */
    abstract override fun warn(tag: String, message: String)

    /**
     * @param tag the event tag to log [String]
     * @param message the message to log [String]
     */
    abstract override fun error(tag: String, message: String)
}
