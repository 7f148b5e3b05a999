/*
 * Serializable page value whose properties all have defaults, so decoding accepts missing keys;
 * only name is non-null.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
public data class ATIPageInfo(
    val name: String = "",
    val level2: String? = null,
    val chapter1: String? = null,
    val chapter2: String? = null,
    val chapter3: String? = null,
    val chapter4: String? = null,
    val customObject: String? = null,
    val customVars: String? = null
)
