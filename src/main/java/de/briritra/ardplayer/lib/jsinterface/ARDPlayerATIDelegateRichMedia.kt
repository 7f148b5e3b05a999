package de.briritra.ardplayer.lib.jsinterface

import de.briritra.ardplayer.lib.model.ATIMediaObject
import de.briritra.ardplayer.lib.model.ATIRichMedia

/**
 * Maintains the rich media list and sends media object actions through it.
 */
interface ARDPlayerATIDelegateRichMedia {

    /**
     * add [ATIRichMedia] to the rich media list
     */
    fun add(mediaObject: ATIRichMedia)

    /**
     * remove all entries from the rich media list
     */
    fun removeAll()

    /**
     * send [ATIMediaObject]
     */
    fun send(action: ATIMediaObject)

}
