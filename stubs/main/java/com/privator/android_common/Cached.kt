// Stand-in for the maker's android_common library: the cached delegate, written from its callers.
package com.privator.android_common

import kotlin.reflect.KProperty

/**
 * Holds a value that [create] makes on the first read. Setting null drops it, and the next read
 * makes a new one.
 */
class Cached<T : Any>(internal val create: () -> T) {
    internal var value: T? = null
}

fun <T : Any> cached(create: () -> T): Cached<T> = Cached(create)

operator fun <T : Any> Cached<T>.getValue(thisRef: Any?, property: KProperty<*>): T? = synchronized(this) {
    value ?: create().also { value = it }
}

operator fun <T : Any> Cached<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T?) = synchronized(this) {
    this.value = value
}
