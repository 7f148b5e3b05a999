package de.briritra.ardplayer.lib.compose.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Where a [FlowRow] places its items within each row.
 */
enum class MainAxisAlignment(internal val arrangement: Arrangement.Horizontal) {
    Start(Arrangement.Start),
    Center(Arrangement.Center),
}

/**
 * Lays its items out side by side and wraps onto a new row when the width runs out; handed on to
 * Compose foundation's FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRow(
    modifier: Modifier = Modifier,
    mainAxisAlignment: MainAxisAlignment = MainAxisAlignment.Start,
    content: @Composable () -> Unit
) = androidx.compose.foundation.layout.FlowRow(
    modifier = modifier,
    horizontalArrangement = mainAxisAlignment.arrangement
) { content() }
