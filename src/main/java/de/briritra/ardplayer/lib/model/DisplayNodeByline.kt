/*
 * Defines a serializable byline display node holding text content, optional CSS class and ARIA
 * attributes, and an HTML flag.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * allowHtml has no default, so decoding fails if it is missing; polymorphic encoding tags this
 * type "byline".
 */
@Serializable
@SerialName("byline")
data class DisplayNodeByline(override val content: String, override val cssClass: String? = null, override val ariaLabel: String? = null, override val ariaRole: String? = null, override val allowHtml: Boolean) : DisplayNodeGeneric()
