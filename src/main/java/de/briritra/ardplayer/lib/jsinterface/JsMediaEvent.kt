/*
 * Gives a media event its JavaScript string form, such as the quoted 'play'.
 */
package de.briritra.ardplayer.lib.jsinterface

interface JsMediaEvent {

    val jsValue: String

}
