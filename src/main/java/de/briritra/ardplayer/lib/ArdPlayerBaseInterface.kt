package de.briritra.ardplayer.lib

/**
 * The player's control surface and state, plus the handlers that receive its callbacks.
 */
interface ArdPlayerBaseInterface : ArdPlayerApiInterface, ArdPlayerStateInterface {
    /**
     * Combined handler; each separate handler below falls back to it while unset.
     */
    var playerEventHandler: ArdPlayerEventHandler?
    var playerCallbackHandler: ARDPlayerCallbackHandler?
    var playerContentCallbackHandler: ARDPlayerContentCallbackHandler?
    var playerContextHandler: ARDPlayerContextHandler?
    var playerPlaylistHandler: ARDPlayerPlaylistHandler?
    var playerSettingsHandler: ARDPlayerSettingsHandler?
}
