package app.observer.core.internal.util

import org.webrtc.Logging

/**
 * Maps a logger priority (android.util.Log levels) to the severity of the WebRTC stack's logging.
 */
object PriorityMapper {

    /**
     * @param priority the lowest level logged: up to DEBUG (3) gives verbose, INFO, WARN and
     * ERROR give their own severity, anything above ERROR turns the stack's logging off
     */
    fun toSeverity(priority: Int): Logging.Severity = when {
        priority <= 3 -> Logging.Severity.LS_VERBOSE
        priority == 4 -> Logging.Severity.LS_INFO
        priority == 5 -> Logging.Severity.LS_WARNING
        priority == 6 -> Logging.Severity.LS_ERROR
        else -> Logging.Severity.LS_NONE
    }
}
