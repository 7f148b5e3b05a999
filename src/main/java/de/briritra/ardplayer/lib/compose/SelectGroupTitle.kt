package de.briritra.ardplayer.lib.compose

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import de.briritra.ardplayer.lib.model.DisplayNodeSelect

// Upper-cased, single-line title of a select inside a select group.
internal fun selectGroupTitle(select: DisplayNodeSelect): @Composable () -> Unit = {
    Text(
        select.content.uppercase(),
        color = MaterialTheme.colors.onSurface,
        fontSize = LocalDisplayListStyle.current.fontSizeButton,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
