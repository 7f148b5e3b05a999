/*
 * Preview provider yielding only the 3 teaser nodes, in declared order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeTeaser

internal class DisplayNodePreviewTeaser : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeTeaser }
}
