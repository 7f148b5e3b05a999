/*
 * Preview provider yielding only the single heading node from the shared samples.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeHeading

internal class DisplayNodePreviewHeading : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeHeading }
}
