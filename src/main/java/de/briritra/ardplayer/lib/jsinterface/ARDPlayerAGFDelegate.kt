/*
 * Tracker delegate that receives clip metadata, the start of play on a channel and position
 * updates, and is released through the shared base interface.
 */
package de.briritra.ardplayer.lib.jsinterface

import de.briritra.ardplayer.lib.model.AGFClipData
import de.briritra.ardplayer.lib.model.AGFPositionType

interface ARDPlayerAGFDelegate: ARDPlayerTrackerDelegateBase {

    fun ggPMLoadMetadata(data: AGFClipData)

    fun ggPMPlay(channel: String)

    /**
     * Setting current position of clip
     */
    fun ggPMPosition(name: AGFPositionType, position: Int)

}
