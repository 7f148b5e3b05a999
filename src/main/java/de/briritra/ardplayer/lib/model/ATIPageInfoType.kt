/*
 * Maps page-info type names to enum constants, both through serialization names and through a
 * manual string lookup.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ATIPageInfoType {
    UNKNOWN, // fallback for unrecognized values in forString
    @SerialName("exit")
    EXIT,
    @SerialName("download")
    DOWNLOAD,
    @SerialName("action")
    ACTION,
    @SerialName("navigation")
    NAVIGATION;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Action" or any unlisted string yields UNKNOWN
         * rather than throwing.
         */
        fun forString(camelCase: String): ATIPageInfoType {
            return when(camelCase) {
                "action" -> ACTION
                "exit" -> EXIT
                "download" -> DOWNLOAD
                "navigation" -> NAVIGATION
                else -> UNKNOWN
            }
        }
    }
}
