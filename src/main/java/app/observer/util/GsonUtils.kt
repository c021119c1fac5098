/*
 * Parses JSON from a file or an escaped string into a given class, and converts an object to a
 * JSONObject.
 */
package app.observer.util

import com.privator.core_av.PrivatorCoreAV
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.Primitives
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset

@Throws(JsonSyntaxException::class)
fun <T : Any> Gson.fromJsonFile(file: File, classOfT: Class<T>): T? {
    val parsed = fromJson<Any>(file.readText(Charset.defaultCharset()), classOfT as Type)
    return Primitives.wrap(classOfT).cast(parsed)
}

@Throws(JsonSyntaxException::class)
fun <T : Any> Gson.fromUnescapedJson(escapedJson: String, classOfT: Class<T>): T {
    // The string is unescaped first, so a quoted, backslash-escaped object parses as plain JSON.
    val parsed = fromJson<Any>(escapedJson.unescapeJson(), classOfT as Type)
    return Primitives.wrap(classOfT).cast(parsed)!!
}

fun Gson.toJSON(obj: Any): JSONObject {
    // Serialization uses the core instance's Gson, not the receiver.
    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
    return JSONObject(av.gson.toJson(obj))
}
