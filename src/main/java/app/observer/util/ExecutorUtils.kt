/*
 * Queues code on the executor and runs it holding the core instance's monitor.
 */
package app.observer.util

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.ThreadPoolExecutor

fun ThreadPoolExecutor.executeLocked(code: () -> Unit) {
    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
    execute { synchronized(av) { code.invoke() } }
}
