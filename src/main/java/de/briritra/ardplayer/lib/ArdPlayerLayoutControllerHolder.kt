/*
 * Holds the layout controller, which may be null or replaced.
 */
package de.briritra.ardplayer.lib

interface ArdPlayerLayoutControllerHolder {
    var layoutController: ArdPlayerLayoutController?
}
