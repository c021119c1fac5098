package app.observer

import app.observer.util.executeLocked
import com.privator.core_av.PrivatorCoreAV

open class ObserverRegistry<T> {

    /**
     * The core instance must exist before any registry is built, or this throws.
     */
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    var observers: MutableList<T> = mutableListOf()

    /**
     * Adds a new observer to the list
     *
     * @param observer the observer to add
     */
    open fun addObserver(observer: T) {
        // The list is changed asynchronously under the core lock, so the observer may not be
        // listed yet when this returns.
        coreAV.executor.executeLocked {
            observers.add(observer)
        }
    }

    /**
     * Removes an observer from the list
     *
     * @param observer the observer to remove
     */
    open fun removeObserver(observer: T) {
        coreAV.executor.executeLocked {
            // Only the first occurrence is removed; an observer added twice stays registered once.
            val index = observers.indexOf(observer)
             if(index >= 0) observers.removeAt(index)
        }
    }

    open fun removeAllObservers() {
        coreAV.executor.executeLocked { observers.clear() }
    }

    /**
     * Passes a call on to the observers, on the main thread. The list is read on the executor that
     * applies additions and removals, so earlier calls count.
     */
    protected fun notifyObservers(call: (T) -> Unit) {
        coreAV.executor.executeLocked {
            val current = observers.toList()
            coreAV.mainThread.post { current.forEach(call) }
        }
    }

}
