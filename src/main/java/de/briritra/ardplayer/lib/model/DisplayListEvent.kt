/*
 * Serializable wrapper carrying a DisplayList, with the serial name "BottomSheet.displayList" in
 * place of its class name.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BottomSheet.displayList")
data class DisplayListEvent(val data: DisplayList)
