package de.briritra.ardplayer.lib.jsinterface

import de.briritra.ardplayer.lib.model.ATIPageInfo
import de.briritra.ardplayer.lib.model.ATIPageInfoType

/**
 * Sends ATI page views, and exposes a rich media sub-delegate for media events.
 */
interface ARDPlayerATIDelegate: ARDPlayerTrackerDelegateBase {

    fun sendPage(type: ATIPageInfoType, info: ATIPageInfo)

    /**
     * This function/object is used to transmit MediaObject events
     * @see ATIMediaObject
     * @return [ARDPlayerATIDelegateRichMedia]
     */
    val richMedia: ARDPlayerATIDelegateRichMedia


}
