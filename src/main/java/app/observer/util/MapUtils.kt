/*
 * Finds the first entry, in the map's iteration order, whose value matches.
 */
package app.observer.util

inline fun <K, V> Map<out K, V>.firstEntryOrNull(predicate: (V) -> Boolean): Map.Entry<K, V>? {
    entries.forEach { if(predicate.invoke(it.value)) return it }
    return null
}
