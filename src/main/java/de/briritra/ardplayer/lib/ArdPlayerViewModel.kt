/*
 * A view model that wires its base to a new handler and an ExoArdPlayer built from the
 * application, and releases the player and media router when cleared.
 */
package de.briritra.ardplayer.lib

import android.app.Application
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

class ArdPlayerViewModel internal constructor(application: Application, handler: ArdPlayerViewModelHandlerImpl, instance: ExoArdPlayer) : ArdPlayerBaseViewModel(application, handler, instance) {

    constructor(application: Application): this(
        application,
        ArdPlayerViewModelHandlerImpl(),
        ExoArdPlayer(application)
    )

    /**
     * The router field is nulled after destroy so the view model keeps no reference to it.
     */
    override fun onCleared() {
        playerInstance.destroy()
        mediaRouter?.destroy()
        mediaRouter = null
    }
}
