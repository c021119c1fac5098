package app.observer.core.internal.util

import android.util.Log
import org.webrtc.Logging

/**
 * Maps a logger priority (android.util.Log levels) to the severity of the WebRTC stack's logging.
 */
object PriorityMapper {

    /**
     * @param priority the lowest level logged: up to DEBUG gives verbose, INFO, WARN and
     * ERROR give their own severity, anything above ERROR turns the stack's logging off
     */
    fun toSeverity(priority: Int): Logging.Severity = when {
        priority <= Log.DEBUG -> Logging.Severity.LS_VERBOSE
        priority == Log.INFO -> Logging.Severity.LS_INFO
        priority == Log.WARN -> Logging.Severity.LS_WARNING
        priority == Log.ERROR -> Logging.Severity.LS_ERROR
        else -> Logging.Severity.LS_NONE
    }
}
