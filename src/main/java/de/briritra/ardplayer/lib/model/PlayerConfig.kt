package de.briritra.ardplayer.lib.model

import kotlin.jvm.JvmStatic
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

@Serializable
public data class PlayerConfig(
    val generic: GenericConfig? = null,
    val web: WebConfig? = null,
    val ios: EmbeddedConfig? = null,
    val android: EmbeddedConfig? = null,
    val pluginData: Map<String, @Contextual JsonObject>,
) {
    public companion object {

        /**
         * Decodes a string representation of a [PlayerConfig].
         *
         * @param value A previously encoded string representation of a [PlayerConfig]
         * @return the decoded [PlayerConfig], or `null` if [value] is `null`
         * @throws LegacyFormatException In case [value] contains the legacy keys `_autoplay` or `_baseUrl`.
         * @throws IllegalArgumentException if [value] could not be decoded successfully according to [format]
         */
        @JvmStatic
        @Throws(LegacyFormatException::class, IllegalArgumentException::class)
        public fun decodeFromString(value: String?): PlayerConfig? {
            // A null input returns null without decoding.
            return value?.let {
                return try {
                    format.decodeFromString(it)
                } catch (e: IllegalArgumentException) {
                    // Legacy keys are only checked after decoding fails, so a document that
                    // decodes despite containing them is still accepted.
                    if (value.contains("_autoplay") || value.contains("_baseUrl")) {
                        throw LegacyFormatException()
                    } else {
                        throw e
                    }
                } catch (th: Throwable) {
                    // Any other failure is rewrapped, so callers only see the two declared
                    // exception types.
                    throw IllegalArgumentException(th)
                }
            }
        }
    }
}
