/*
 * Serializable chip display node, tagged "chip" for polymorphic serialization, adding a highlight
 * flag to the text, styling and accessibility fields it overrides.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("chip")
data class DisplayNodeChip(
    val highlight: Boolean,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val allowHtml: Boolean
) : DisplayNodeGeneric()
