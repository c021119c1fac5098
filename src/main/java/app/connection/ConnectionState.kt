package app.connection

/**
 * List of possible connection states
 */
enum class ConnectionState {

    /**
     * Disconnected
     */
    DISCONNECTED,

    /**
     * Connecting
     */
    CONNECTING,

    /**
     * Connected
     */
    CONNECTED,

    /**
     * Trying to reconnect
     */
    RECONNECTING
}
