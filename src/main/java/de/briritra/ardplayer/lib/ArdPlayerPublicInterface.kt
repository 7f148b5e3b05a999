/*
 * Combines the base, tracking and layout-controller-holder interfaces into one public player type.
 */
package de.briritra.ardplayer.lib

interface ArdPlayerPublicInterface : ArdPlayerBaseInterface, ArdPlayerTrackingInterface,
    ArdPlayerLayoutControllerHolder
