/*
 * Serializable paragraph display node, tagged "paragraph" for polymorphic decoding, carrying
 * content, styling, accessibility and HTML-permission properties.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * content and allowHtml have no defaults, so decoded input must supply both.
 */
@Serializable
@SerialName("paragraph")
data class DisplayNodeParagraph(
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val allowHtml: Boolean,
) : DisplayNodeGeneric()
