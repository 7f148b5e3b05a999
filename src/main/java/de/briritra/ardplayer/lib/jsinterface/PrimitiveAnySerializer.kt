package de.briritra.ardplayer.lib.jsinterface

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * Reuses JsonElement's descriptor, so it works only with the Json format.
 */
object PrimitiveAnySerializer: KSerializer<Any> {

    private val delegateSerializer = JsonElement.serializer()
    override val descriptor: SerialDescriptor = delegateSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Any) {
        val jsonElement = toJsonElement(value)
        encoder.encodeSerializableValue(delegateSerializer, jsonElement)
    }

    override fun deserialize(decoder: Decoder): Any {
        val jsonElement = decoder.decodeSerializableValue(delegateSerializer)
        // The result type is non-null Any, so a null from toAnyOrNull becomes the string "null".
        return toAnyOrNull(jsonElement) ?: "null"
    }
}
