/*
 * Preview provider yielding only the 3 chip nodes, in declared order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeChip

internal class DisplayNodePreviewChip : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeChip }
}
