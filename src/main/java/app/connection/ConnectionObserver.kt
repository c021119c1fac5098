package app.connection

/**
 * Told of the connection state changes of an [ObservableConnection]
 */
interface ConnectionObserver {

    /**
     * The connection is up
     */
    fun onConnected()

    /**
     * The connection was lost and is being retried
     */
    fun onReconnecting()

    /**
     * The connection is closed
     */
    fun onDisconnected()
}
