/*
 * Defines one serializable record of clip metadata whose fields are all strings, for
 * kotlinx.serialization to decode from or encode to keyed data such as JSON.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to an empty string, so every key is optional and a missing key decodes as
 * empty rather than failing. SerialName maps underscored keys, such as nol_c0 to nolC0.
 */
@Serializable
data class AGFClipData(
    val title: String = "",
    val program: String = "",
    val assetid: String = "",
    val length: String = "",
    val type: String = "",
    @SerialName("nol_c0") val nolC0: String = "",
    @SerialName("nol_c2") val nolC2: String = "",
    @SerialName("nol_c4") val nolC4: String = "",
    @SerialName("nol_c5") val nolC5: String = "",
    @SerialName("nol_c7") val nolC7: String = "",
    @SerialName("nol_c8") val nolC8: String = "",
    @SerialName("nol_c9") val nolC9: String = "",
    @SerialName("nol_c10") val nolC10: String = "",
    @SerialName("nol_c12") val nolC12: String = "",
    @SerialName("nol_c13") val nolC13: String = "",
    @SerialName("nol_c14") val nolC14: String = "",
    @SerialName("nol_c15") val nolC15: String = "",
    @SerialName("nol_c16") val nolC16: String = "",
    @SerialName("nol_c18") val nolC18: String = "",
    @SerialName("nol_c19") val nolC19: String = "",
    @SerialName("nol_c20") val nolC20: String = ""
)
