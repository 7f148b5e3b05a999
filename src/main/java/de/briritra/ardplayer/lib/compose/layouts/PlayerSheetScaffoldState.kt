package de.briritra.ardplayer.lib.compose.layouts

import de.briritra.ardplayer.lib.compose.layouts.components.PlayerSheetState

/**
 * State of [ArdPlayerStickyAudioScaffold]: the state of its player sheet.
 */
class PlayerSheetScaffoldState(val playerSheetState: PlayerSheetState)

/**
 * The slots that [ArdPlayerStickyAudioScaffold] composes.
 */
internal enum class ArdPlayerStickyAudioScaffoldLayoutContent { TopBar, MainContent, Snackbar, Fab, BottomBar, Player }

/**
 * Where the FAB goes: [left] px from the layout's left edge, with its size.
 */
internal class FabPlacement(val left: Int, val width: Int, val height: Int)
