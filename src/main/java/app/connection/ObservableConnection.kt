package app.connection

interface ObservableConnection<F : ConnectionObserver, T : ConnectionObserverCollection<F>> {

    /**
     * Connects to [ObservableConnection]
     */
    fun connect()

    /**
     * Disconnects from [ObservableConnection]
     */
    fun disconnect()

    /**
     * Add a [ConnectionObserver] to [ObservableConnection]
     */
    fun addObserver(observer: F)

    /**
     * Remove a [ConnectionObserver] from [ObservableConnection]
     */
    fun removeObserver(observer: F)

    /**
     * Connection state
     */
    var state: ConnectionState

    /**
     * SocketConnection notifies this collection on each connect, reconnect and disconnect
     * transition.
     */
    var observers: T
}
