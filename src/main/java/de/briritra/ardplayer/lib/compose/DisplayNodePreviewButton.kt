/*
 * Preview provider yielding only the 15 button nodes, in declared order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeButton

internal class DisplayNodePreviewButton : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeButton }
}
