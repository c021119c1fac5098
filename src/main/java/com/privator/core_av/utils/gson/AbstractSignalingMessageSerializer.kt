/*
 * Lets Gson write a handshake message by its runtime class rather than the declared abstract type,
 * so the fields that only the subclass declares are written too.
 */
package com.privator.core_av.utils.gson

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/** @suppress */
@PublishedApi
internal class AbstractSignalingMessageSerializer : JsonSerializer<AbstractHandshakeMessage> {

    /**
     * Writes the fields of the concrete handshake class, its "type" included.
     */
    override fun serialize(src: AbstractHandshakeMessage?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // A null source or a null context yields JSON null instead of an exception.
        if (src == null || context == null) return JsonNull.INSTANCE
        return context.serialize(src, src.javaClass)
    }
}
