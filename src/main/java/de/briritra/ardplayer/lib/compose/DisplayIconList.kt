package de.briritra.ardplayer.lib.compose

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import de.briritra.ardplayer.lib.model.DisplayNodeButton

/**
 * The icon classes of the sample buttons, each once.
 */
internal class DisplayIconList : PreviewParameterProvider<String> {
    override val values = DisplayNodePreviewBase.values.filterIsInstance<DisplayNodeButton>().mapNotNull { it.icon }.distinct()
}
