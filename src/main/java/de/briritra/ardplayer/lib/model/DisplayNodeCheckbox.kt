/*
 * Represents a checkbox input node for kotlinx.serialization, adding its checked state to the
 * properties that DisplayNodeInput requires.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "checkbox", not the class name, identifies this type when serialized. Only the
 * nullable properties have defaults, so they alone may be absent when decoding.
 */
@Serializable
@SerialName("checkbox")
data class DisplayNodeCheckbox(
  val checked: Boolean,
  override val content: String,
  override val cssClass: String? = null,
  override val ariaLabel: String? = null,
  override val ariaRole: String? = null,
  override val disabled: Boolean,
  override val id: String,
) : DisplayNodeInput()
