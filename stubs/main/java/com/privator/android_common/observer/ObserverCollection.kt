// Stand-in for the maker's android_common library: ObserverCollection, written from its callers.
package com.privator.android_common.observer

/**
 * A set of observers of type [T]. Interfaces that extend both this and [T] are served by
 * [BaseObserverCollection] through a dynamic proxy.
 */
interface ObserverCollection<T> {
    /** Adds the observer unless it is already there. */
    fun add(observer: T)

    fun remove(observer: T)

    fun clear()
}
