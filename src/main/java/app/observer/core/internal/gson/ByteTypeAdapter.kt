/*
 * Lets gson carry ByteArray values as Base64 strings instead of number arrays; the two methods are
 * inverses, so bytes 1, 2, 3 become "AQID" and back.
 */
package app.observer.core.internal.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Base64

/**
 * Writes byte arrays as Base64 strings and reads them back.
 */
class ByteTypeAdapter : JsonSerializer<ByteArray>, JsonDeserializer<ByteArray> {

    override fun serialize(src: ByteArray, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(Base64.getEncoder().encodeToString(src))

    /**
     * Characters outside the Base64 alphabet, including line breaks, make decode throw
     * IllegalArgumentException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ByteArray =
        Base64.getDecoder().decode(json.asString)
}
