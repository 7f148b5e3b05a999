/*
 * Holds a shared layout constant: the collapsed audio player height, 88 dp.
 */
package de.briritra.ardplayer.lib

import androidx.compose.ui.unit.dp

internal object GlobalConfig {
    val AUDIO_PLAYER_COLLAPSED_HEIGHT = 88.dp
}
