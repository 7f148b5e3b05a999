/*
 * Lets an implementing type hand out a factory of whatever type T it chooses.
 */
package de.briritra.ardplayer.lib

interface FactoryProvider<T> {
    fun provideFactory(): T
}
