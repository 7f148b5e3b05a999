package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

// Label of a single dropdown entry of a select node.
internal fun selectionLabel(selection: String): @Composable RowScope.() -> Unit = {
    Text(selection)
}
