// Stand-in for the maker's android_common library: BaseObserverCollection, written from its callers.
package com.privator.android_common.observer

import com.badoo.mobile.util.WeakHandler
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/**
 * The handler behind a dynamic proxy of an interface that extends [ObserverCollection] and an
 * observer interface. [ObserverCollection] calls manage the observers. Any other interface call
 * is delivered to every observer present at the time of the call, in the order they were added:
 * on [executor] when there is one, else on [handler]. Such calls return at once, with null.
 */
class BaseObserverCollection(
    private val handler: WeakHandler,
    private val executor: ExecutorService? = null
) : InvocationHandler {

    private val observers = CopyOnWriteArrayList<Any>()

    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        val arguments = args ?: emptyArray()
        return when (method.declaringClass) {
            ObserverCollection::class.java -> manage(method.name, arguments)
            Any::class.java -> when (method.name) {
                "equals" -> proxy === arguments[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> "${proxy.javaClass.interfaces.joinToString { it.simpleName }}$observers"
            }
            else -> deliver(method, arguments)
        }
    }

    private fun manage(name: String, args: Array<Any?>): Any? {
        when (name) {
            "add" -> args[0]?.let { observers.addIfAbsent(it) }
            "remove" -> observers.remove(args[0])
            "clear" -> observers.clear()
        }
        return null
    }

    private fun deliver(method: Method, args: Array<Any?>): Any? {
        val targets = observers.toList()
        val task = Runnable {
            for (observer in targets) {
                try {
                    method.invoke(observer, *args)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
        }
        if (executor != null) executor.execute(task) else handler.post(task)
        return null
    }
}
