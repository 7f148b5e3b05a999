/*
 * Serializable select control with per-option enabled flags and a selected index, which reports a
 * chosen option as a SELECT_OPTION event.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "select" names this class in polymorphic kotlinx.serialization data.
 */
@SerialName("select")
@Serializable
data class DisplayNodeSelect(
    val values: List<String>,
    val enabled: List<Boolean>,
    val showDisabledOptions: Boolean,
    val selectedIndex: Int,
    override val content: String, override val id: String, override val cssClass: String? = null, override val ariaLabel: String? = null, override val ariaRole: String? = null): DisplayNodeInteractive() {

    /**
     * The index is sent as decimal text, e.g. 2 becomes "2", with no range check here.
     */
    fun optionSelected(index: Int) {
        super.dispatchEvent(
            DisplayListInputEventType.SELECT_OPTION, "$index", null
        )
    }
}
