package app.connection

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The observers of an [ObservableConnection]. Observers may be added or removed while being notified.
 */
open class ConnectionObserverCollection<F : ConnectionObserver> {

    private val connectionObservers = CopyOnWriteArrayList<F>()

    /**
     * The observers, in the order they were added
     */
    protected val collected: List<F>
        get() = connectionObservers

    fun add(observer: F) {
        connectionObservers.addIfAbsent(observer)
    }

    fun remove(observer: F) {
        connectionObservers.remove(observer)
    }

    fun notifyConnected() = connectionObservers.forEach { it.onConnected() }

    fun notifyReconnecting() = connectionObservers.forEach { it.onReconnecting() }

    fun notifyDisconnected() = connectionObservers.forEach { it.onDisconnected() }
}
