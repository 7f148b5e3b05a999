/*
 * Holds a text input display node as serializable data, adding placeholder, readonly and small to
 * the fields it overrides from DisplayNodeInput.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs every field except cssClass, ariaLabel and ariaRole, which default to null;
 * "input-text" names this type in polymorphic form.
 */
@Serializable
@SerialName("input-text")
data class DisplayNodeTextInput(
    val placeholder: String,
    val readonly: Boolean,
    val small: Boolean,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val disabled: Boolean,
    override val id: String
) : DisplayNodeInput()
