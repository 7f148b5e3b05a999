/*
 * Preview provider yielding only the 3 byline nodes, in declared order.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeByline

internal class DisplayNodePreviewByline : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeByline }
}
