/*
 * Gives the host each player handler role as its own property, beside the combined handler.
 */
package de.briritra.ardplayer.lib

interface ArdPlayerEventHandlerHolder {
    var playerEventHandler:      ArdPlayerEventHandler
    var playerContentCallbackHandler: ARDPlayerContentCallbackHandler
    var playerPlaylistHandler:   ARDPlayerPlaylistHandler
    /**
     * Read-only here, unlike the other handlers.
     */
    val playerSettingsHandler:   ARDPlayerSettingsHandler
    var playerCallbackHandler:   ARDPlayerCallbackHandler
    var playerContextHandler:    ARDPlayerContextHandler
}
