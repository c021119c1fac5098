// Stand-in for the maker's android_common library: FieldProperty, written from its callers.
package com.privator.android_common

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Gives an extension property a value per receiver instance. Receivers are compared by identity
 * and held weakly, so an instance's value goes away with the instance. A receiver's first read
 * (before any write) stores and returns [init].
 */
class FieldProperty<R : Any, T>(private val init: R.() -> T) : ReadWriteProperty<R, T> {

    private val values = HashMap<Key, Any?>()
    private val queue = ReferenceQueue<Any>()

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = synchronized(this) {
        purge()
        val key = Key(thisRef, null)
        if (values.containsKey(key)) values[key] as T
        else thisRef.init().also { values[Key(thisRef, queue)] = it }
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = synchronized(this) {
        purge()
        values[Key(thisRef, queue)] = value
    }

    /** Drops the values of receivers that have been collected. */
    private fun purge() {
        while (true) values.remove(queue.poll() as Key? ?: return)
    }

    /** A weak reference equal to another one that points at the same live object. */
    private class Key(referent: Any, queue: ReferenceQueue<Any>?) : WeakReference<Any>(referent, queue) {
        private val hash = System.identityHashCode(referent)

        override fun hashCode() = hash

        override fun equals(other: Any?): Boolean =
            this === other || other is Key && other.get().let { it != null && it === get() }
    }
}
