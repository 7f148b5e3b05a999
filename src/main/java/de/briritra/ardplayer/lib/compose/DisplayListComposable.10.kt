package de.briritra.ardplayer.lib.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.briritra.ardplayer.lib.model.DisplayNodeTextInput
import kotlinx.datetime.Instant

// Small helpers that read or write state holders for the select, slider, teaser
// and multi-stream nodes.
private fun selectState(state: MutableState<Boolean>) = state.value
/**
 * Composables reading this state recompose when the value changes.
 */
private fun setSelectState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
fun ComposeNodeTextInput(input: DisplayNodeTextInput, modifier: Modifier = Modifier) {
    // Shows the node's content inside a TextInput(...) label, with the caller's modifier applied.
    Text(
        "TextInput(${input.content})",
        modifier
    )

}

/**
 * Passing null clears the stored instant.
 */
private fun setMultiStreamInstant(state: MutableState<Instant?>, value: Instant?) { state.value = value }

/**
 * Internal rather than private, so other files in this module can set the teaser index.
 */
internal fun setTeaserIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSliderValue(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setSelectGroupIndex(state: MutableIntState, value: Int) { state.intValue = value }
