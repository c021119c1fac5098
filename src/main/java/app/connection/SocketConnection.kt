/*
 * Wraps a Socket.IO client socket in a connection that tracks a four-value state and notifies an
 * observer collection supplied by subclasses. Subclasses provide the URL, path, query and retry
 * count, which are read only when the default socket is first built. connect and disconnect drive
 * the socket and record the requested state. The on* hooks update the state and notify observers:
 * onConnected and onReconnecting skip a repeated transition, while onDisconnected notifies on
 * every call. registerListeners attaches the event listeners to whichever socket is current when
 * it runs.
 */
package app.connection

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.CoreLogger
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket

/**
 * Wrapper class for socketIO
 */
abstract class SocketConnection<T : ConnectionObserver, F : ConnectionObserverCollection<T>> : ObservableConnection<T, F> {

    /**
     * AV Instance
     */
    internal val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * WeakHandler
     */
    internal var mainThread = av.mainThread

    /**
     * Connection state
     */
    override var state: ConnectionState = ConnectionState.DISCONNECTED

    /**
     * Class name
     */
    internal val currentClassName = javaClass.name

    internal abstract val url: String

    internal abstract val path: String?

    internal abstract val query: String

    internal abstract val reconnectionAttempts: Int

    /**
     * Built on the first read of socket, after the subclass properties are initialised.
     * Reconnection is on, with a 2000 ms delay between tries, and the shared HTTP stack supplies
     * both the HTTP call factory and the WebSocket factory.
     */
    private val defaultSocket by lazy {
        val options = IO.Options().also {
            it.reconnection = true
            it.reconnectionAttempts = reconnectionAttempts
            it.query = query
            it.path = path
            it.reconnectionDelay = 2000
            it.callFactory = av.httpStack
            it.webSocketFactory = av.httpStack
        }

        IO.socket(url, options)
    }


    private var assignedSocket: Socket? = null
    /**
     * Returns the assigned socket if there is one, otherwise the lazily built default, so
     * assigning null falls back to the default again.
     */
    var socket: Socket?
        get() = assignedSocket ?: defaultSocket
        set(value) {
            assignedSocket = value
        }

    /**
     * Socket.IO's on adds a handler each time it is called, so calling this twice registers every
     * listener twice. The transport listener is one shared instance, attached to the underlying
     * manager rather than to the socket.
     */
    internal open fun registerListeners() {
        socket?.run {
            on(Socket.EVENT_RECONNECT_FAILED, ReconnectFailedListener(Socket.EVENT_RECONNECT_FAILED, null, this@SocketConnection))
            on(Socket.EVENT_CONNECT, ConnectListener(Socket.EVENT_CONNECT, null, this@SocketConnection))
            on(Socket.EVENT_RECONNECTING, ReconnectingListener(Socket.EVENT_RECONNECTING, null, this@SocketConnection))
            on(Socket.EVENT_DISCONNECT, DisconnectListener(Socket.EVENT_DISCONNECT, null, this@SocketConnection))
            io().on(Manager.EVENT_TRANSPORT, TransportListener.instance)
        }
    }

    /**
     * Connects to [ObservableConnection]
     */
    override fun connect() {
        // Only a disconnected connection may connect; calls while connecting, connected or
        // reconnecting are ignored.
        if (state != ConnectionState.DISCONNECTED) return
        state = ConnectionState.CONNECTING
        av.networkLogger?.onConnected("com.privator.core_av", url)
        socket?.connect()
        av.logger?.run {
            this.debug(CoreLogger.ROOM, message = "Request connection for ${socket?.id()} on ${this@SocketConnection.javaClass.name}")
        }

    }

    /**
     * Disconnects from [ObservableConnection]
     */
    override fun disconnect() {
        // Unlike connect, this runs in any state and always leaves the state DISCONNECTED.
        socket?.disconnect()
        av.logger?.run {
            this.debug(CoreLogger.ROOM, message = "Request disconnection for ${socket?.id()} on ${this@SocketConnection.javaClass.name}")
        }
        av.networkLogger?.onDisconnected("com.privator.core_av")
        state = ConnectionState.DISCONNECTED
    }

    internal open fun onConnected() {
        // The guard keeps observers from hearing notifyConnected twice for one connection.
        if (state == ConnectionState.CONNECTED) return
        state = ConnectionState.CONNECTED
        av.logger?.run {
            this.debug(CoreLogger.ROOM, currentClassName, message = "Connected with ${socket?.id()}")
        }
        observers.notifyConnected()
    }

    internal open fun onReconnecting() {
        if (state == ConnectionState.RECONNECTING) return
        state = ConnectionState.RECONNECTING
        observers.notifyReconnecting()
        av.logger?.run {
            this.debug(CoreLogger.ROOM, currentClassName, message = "Reconnection occurring for ${socket?.id()}")
        }
    }

    internal open fun onDisconnected() {
        // There is no guard here, so every call notifies observers, even when the connection is
        // already disconnected.
        state = ConnectionState.DISCONNECTED
        observers.notifyDisconnected()
        av.logger?.run {
            this.debug(CoreLogger.ROOM, currentClassName, message = "Disconnection occurred for ${socket?.id()}")
        }
    }

    internal fun runOnMainThread(block: () -> Unit) {
        // Wraps the block in a Runnable and queues it on the main-thread handler, so it runs later
        // rather than inline.
        mainThread.post(BlockRunnable(block))
    }

}
