/*
 * Only while the lifecycle is resumed, forwards each light mode value to the player core as a
 * setLightMode command; collection stops on pause and restarts on resume.
 */
package de.briritra.ardplayer.lib

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.briritra.ardplayer.lib.compose.LocalLightModeActive
import kotlinx.coroutines.flow.MutableStateFlow

suspend fun AbstractArdPlayer<*>.collectLightMode(lightMode: MutableStateFlow<Boolean>) =
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        lightMode.collect { isLightMode ->
            runPlayerCommand("setLightMode", isLightMode.toString())
            LocalLightModeActive provides isLightMode
        }
    }
