/*
 * Picks the concrete handshake message class from the JSON object's "type" field, then lets the
 * Gson context build that class.
 */
package com.privator.core_av.utils.gson

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/** @suppress */
@PublishedApi
internal class AbstractSignalingMessageDeserializer : JsonDeserializer<AbstractHandshakeMessage> {

    override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): AbstractHandshakeMessage? {
        // A missing "type" field, or any value not listed, falls to ManyToManyHandshakeMessage.
        // For example, "updatestream" maps to QualityHandshakeMessage.
        val instanceOf = when (json?.asJsonObject?.get("type")?.asString) {
            "updatestream" -> QualityHandshakeMessage::class.java
            "offer" -> OfferHandshakeMessage::class.java
            "answer" -> AnswerHandshakeMessage::class.java
            "candidate" -> CandidateHandshakeMessage::class.java
            else -> ManyToManyHandshakeMessage::class.java
        }
        // Passing the concrete class makes the context build that subclass; a null context yields
        // null.
        return context?.deserialize<AbstractHandshakeMessage>(json, instanceOf)
    }
}
