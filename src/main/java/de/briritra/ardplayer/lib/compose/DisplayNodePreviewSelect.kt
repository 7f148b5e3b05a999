/*
 * Preview provider yielding only the single select node from the shared samples.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeSelect

internal class DisplayNodePreviewSelect : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeSelect }
}
