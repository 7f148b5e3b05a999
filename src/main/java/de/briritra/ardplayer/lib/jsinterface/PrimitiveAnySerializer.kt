package de.briritra.ardplayer.lib.jsinterface

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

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

    /**
     * Strings, numbers and booleans become JSON primitives, maps and collections JSON objects and
     * arrays; null becomes JSON null and any other value its string.
     */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (key, entry) -> key.toString() to toJsonElement(entry) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }

    /**
     * JSON null gives null; quoted strings stay strings, other primitives become Boolean, Long or
     * Double; objects and arrays become maps and lists of the same.
     */
    private fun toAnyOrNull(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive ->
            if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        is JsonObject -> element.mapValues { toAnyOrNull(it.value) }
        is JsonArray -> element.map { toAnyOrNull(it) }
    }
}
