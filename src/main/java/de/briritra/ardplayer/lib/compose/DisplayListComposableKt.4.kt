package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.PreviewParameter
import de.briritra.ardplayer.lib.model.DisplayNodeSlider

@Composable
fun ComposeNodeSlider(
    @PreviewParameter(DisplayNodePreviewSlider::class) data: DisplayNodeSlider,
    modifier: Modifier = Modifier,
) {
    // Keyed on data, so a new node resets the thumb to its initial value, while this local state
    // keeps the position between recompositions during a drag.
    val state = remember(data) { mutableFloatStateOf(data.initial.toFloat()) }

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or blank icon name draws no icon.
        data.icon?.let {
            if (it.isNotBlank()) {
                ArdPlayerIcon(it, Modifier.presentationOnly())
            }
        }

        // Every movement reports with true; the final position is reported again with false.
        Slider(
            value = state.floatValue,
            onValueChange = { newValue ->
                state.floatValue = newValue
                data.valueChange(newValue, true)
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .semantics {
                    // Label prefix only when ariaLabel has text, e.g. ariaLabel "Volume" with
                    // content " 50% " gives "Volume: 50%".
                    contentDescription = (
                        if (data.ariaLabel.isNullOrBlank()) {
                            ""
                        } else {
                            data.ariaLabel + ": "
                        }
                        ) + data.content.trim()
                },
            enabled = data.disabled != true,
            valueRange = data.min.toFloat()..data.max.toFloat(),
            // Reports the final position once the user stops dragging
            onValueChangeFinished = { data.valueChange(state.floatValue, false) },
        )

        data.endIcon?.let {
            if (it.isNotBlank()) {
                ArdPlayerIcon(it, Modifier.presentationOnly())
            }
        }
    }
}
