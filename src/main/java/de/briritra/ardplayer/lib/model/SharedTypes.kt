/*
 * A shared lenient JSON setup, plus a decode helper that logs any failure and returns null instead
 * of throwing.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.serializer

val format = kotlinx.serialization.json.Json {
    this.ignoreUnknownKeys = true
    this.coerceInputValues = true
    // Polymorphic types read their subtype from a "type" key.
    classDiscriminator = "type"
}

inline fun <reified T> kotlinx.serialization.json.Json.decodeFromStringOrNull(string: String): T? {
    return try {
        this.decodeFromString(this.serializersModule.serializer<T>(), string)
    } catch (err: Throwable) {
        de.briritra.ardplayer.lib.Log.e("[JSON]", "decoding failed, returning null", err)
        null
    }
}
