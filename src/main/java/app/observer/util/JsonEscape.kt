package app.observer.util

fun String.unescapeJson(): String {
    // Each backslash is dropped and the character it escapes kept, so escaped ones inside values
    // stay escaped. "{\"a\":1}" with outer quotes becomes {"a":1}.
    return this.replace(Regex("""\\(.)"""), "$1").replace("\"{", "{").replace("}\"", "}")
}
