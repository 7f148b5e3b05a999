package de.briritra.ardplayer.lib

import android.app.Application
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

/**
 * A view model on [instance] whose handler flows and bottom sheet are [handler]'s. The player
 * belongs to whoever made it, so clearing releases only the media router.
 */
open class ArdPlayerBaseViewModel internal constructor(
    application: Application,
    handler: ArdPlayerViewModelHandlerImpl,
    instance: ExoArdPlayer,
) : ArdPlayerAbstractViewModel(application, instance), ArdPlayerViewModelHandlerInterface by handler {

    override fun onCleared() {
        useChromecast.value = false
    }
}
