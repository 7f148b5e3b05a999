package de.briritra.ardplayer.lib.compose

/**
 * Device facts the display list composables read through [LocalSystemConfig]; [isTV] selects the
 * D-pad layouts.
 */
data class SystemConfig(val isTV: Boolean = false)
