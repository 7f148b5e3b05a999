/*
 * Preview provider yielding only the single slider node from the shared samples.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeSlider

internal class DisplayNodePreviewSlider : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeSlider }
}
