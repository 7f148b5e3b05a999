package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mapping of position strings to enum values.
 */
@Serializable
enum class AGFPositionType {
    UNKNOWN,

    @SerialName("end")
    END,

    @SerialName("stop")
    STOP,

    @SerialName("setPlayheadPosition")
    SET_PLAYHEAD_POSITION;

    companion object {

        /**
         * Maps string to type.
         * @param camelCase string
         * @return type mapping to string, [UNKNOWN] if none matches.
         */
        fun forString(
            camelCase: String
        ): AGFPositionType {
            // Exact, case-sensitive match; keep these strings equal to the @SerialName values
            // above.
            return when (camelCase) {
                "setPlayheadPosition" -> SET_PLAYHEAD_POSITION
                "end" -> END
                "stop" -> STOP
                else -> UNKNOWN
            }
        }
    }
}
