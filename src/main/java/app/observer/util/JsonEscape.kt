package app.observer.util

fun String.unescapeJson(): String {
    // Every backslash is dropped, even escaped ones inside values. "{\"a\":1}" with outer quotes
    // becomes {"a":1}.
    return this.replace("\\", "").replace("\"{", "{").replace("}\"", "}")
}
