package de.briritra.ardplayer.lib

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Only writes through value run the side effect; delegated writes such as compareAndSet do not.
 */
internal class SideEffectMutableStateFlow<T: Any> private constructor(
    private val state: MutableStateFlow<T>,
    private val sideEffect: (T, T) -> Unit) : MutableStateFlow<T> by state {

    constructor(initial: T, sideEffect: (T, T) -> Unit) : this(MutableStateFlow(initial), sideEffect)

    // The side effect receives the old and the new value before the state is updated
    override var value: T
        get() = state.value
        set(newValue) {
            // If the side effect throws, the state keeps its old value.
            sideEffect(state.value, newValue)
            state.value = newValue
        }
}
