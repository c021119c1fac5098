/*
 * Adapts socket.io emitter events to SocketConnection callbacks: each listener logs the event and
 * its arguments at debug level, then posts a fixed connection method to the main thread. The
 * arguments never reach that method, and data is never read.
 */
package app.connection

import com.privator.core_av.utils.logging.CoreLogger
import io.socket.emitter.Emitter

/**
 * Socket listeners that report [event] to their [connection] on the main thread. [data] is kept for
 * logging only.
 */
abstract class ConnectionEventListener(val event: String, val data: Any?, val connection: SocketConnection<*, *>) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        connection.av.logger?.debug(CoreLogger.ROOM, connection.currentClassName, message = "Socket event $event ${args.joinToString()}")
        // onEvent runs on the main thread, not on the socket thread that invoked call.
        connection.runOnMainThread { onEvent() }
    }

    internal abstract fun onEvent()
}

class ConnectListener(event: String, data: Any?, connection: SocketConnection<*, *>) : ConnectionEventListener(event, data, connection) {
    override fun onEvent() = connection.onConnected()
}

class DisconnectListener(event: String, data: Any?, connection: SocketConnection<*, *>) : ConnectionEventListener(event, data, connection) {
    override fun onEvent() = connection.onDisconnected()
}

class ReconnectingListener(event: String, data: Any?, connection: SocketConnection<*, *>) : ConnectionEventListener(event, data, connection) {
    override fun onEvent() = connection.onReconnecting()
}

/**
 * The socket gave up reconnecting: the connection is closed.
 */
class ReconnectFailedListener(event: String, data: Any?, connection: SocketConnection<*, *>) : ConnectionEventListener(event, data, connection) {
    /**
     * Ends in the same onDisconnected as DisconnectListener, so observers cannot tell the two
     * apart.
     */
    override fun onEvent() = connection.onDisconnected()
}
