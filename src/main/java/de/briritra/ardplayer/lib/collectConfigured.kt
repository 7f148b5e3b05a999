/*
 * On each emission of the player config or media collection, sets isConfigured to whether both are
 * non-null, then calls applyPlayerConfig, so the flag is updated first.
 */
package de.briritra.ardplayer.lib

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

internal suspend fun collectConfigured(
    state: AbstractArdPlayer<*>.ArdPlayerMutableStateFlow,
    isConfigured: MutableStateFlow<Boolean>,
    player: AbstractArdPlayer<*>
) {
    state.pc.combine(state.mc) { config, collection ->
        isConfigured.value = config != null && collection != null
    }.collectLatest {
        player.applyPlayerConfig()
    }
}
