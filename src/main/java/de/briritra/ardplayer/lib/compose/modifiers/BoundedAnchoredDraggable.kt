@file:OptIn(ExperimentalFoundationApi::class)

package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.animateToWithDecay
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.snapTo as foundationSnapTo
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/**
 * An [AnchoredDraggableState] whose user drags stop at [maxDragAnchor]: a drag cannot move the
 * offset past that anchor's position, and a drag that starts beyond it does not move it at all.
 * Animations, snapping, anchors and the anchor choice on settle are Compose foundation's.
 */
class BoundedAnchoredDraggableState<T>(
    initialValue: T,
    val maxDragAnchor: T,
    positionalThreshold: (totalDistance: Float) -> Float,
    velocityThreshold: () -> Float,
    animationSpec: AnimationSpec<Float>,
    confirmValueChange: (newValue: T) -> Boolean = { true },
) {
    internal val state = AnchoredDraggableState(
        initialValue = initialValue,
        positionalThreshold = positionalThreshold,
        velocityThreshold = velocityThreshold,
        snapAnimationSpec = animationSpec,
        decayAnimationSpec = exponentialDecay(),
        confirmValueChange = confirmValueChange,
    )

    val currentValue: T get() = state.currentValue
    val targetValue: T get() = state.targetValue
    /** NaN until anchors are set. */
    val offset: Float get() = state.offset
    val anchors: BoundedDraggableAnchors<T> get() = BoundedDraggableAnchors(state.anchors)
    val lastVelocity: Float get() = state.lastVelocity
    val isAnimationRunning: Boolean get() = state.isAnimationRunning

    fun requireOffset(): Float = state.requireOffset()

    fun updateAnchors(newAnchors: BoundedDraggableAnchors<T>, newTarget: T = targetValue) =
        state.updateAnchors(newAnchors.anchors, newTarget)

    /**
     * The offset a drag by [delta] leads to: within the anchors up to [maxDragAnchor]'s position.
     */
    internal fun boundedOffsetFor(delta: Float): Float {
        val current = if (offset.isNaN()) 0f else offset
        val bound = anchors.positionOf(maxDragAnchor)
        if (bound.isNaN()) return current + delta
        if (current > bound) return current
        return (current + delta).coerceIn(min(anchors.minAnchor(), bound), max(anchors.minAnchor(), bound))
    }

    /**
     * Moves the offset by [delta] within the drag bounds and returns the part of [delta] that was
     * used.
     */
    fun dispatchRawDelta(delta: Float): Float {
        val current = if (offset.isNaN()) 0f else offset
        return state.dispatchRawDelta(boundedOffsetFor(delta) - current)
    }

    /**
     * Settles at the anchor Compose foundation chooses from the offset, [velocity] and the
     * thresholds.
     */
    suspend fun settle(velocity: Float) {
        state.settle(velocity)
    }

    /**
     * User drags go through the foundation state's own drag, so a drag stops a running animation.
     */
    internal val draggableState = object : DraggableState {
        override fun dispatchRawDelta(delta: Float) {
            this@BoundedAnchoredDraggableState.dispatchRawDelta(delta)
        }

        override suspend fun drag(dragPriority: MutatePriority, block: suspend DragScope.() -> Unit) {
            state.anchoredDrag(dragPriority) {
                val anchoredDragScope = this
                object : DragScope {
                    override fun dragBy(pixels: Float) {
                        anchoredDragScope.dragTo(boundedOffsetFor(pixels))
                    }
                }.block()
            }
        }
    }

    /**
     * The fraction of the way the offset has gone from [from]'s anchor to [to]'s anchor, between
     * 0 and 1; 0 while the offset or either anchor is unknown.
     */
    fun progressBetween(from: T, to: T): Float {
        val fromOffset = anchors.positionOf(from)
        val toOffset = anchors.positionOf(to)
        val fraction = (offset - fromOffset) / (toOffset - fromOffset)
        // max, unlike coerceIn, turns the -0 of a fraction at the start anchor into 0
        return if (fraction.isNaN()) 0f else max(0f, min(fraction, 1f))
    }
}

/**
 * Animates to [targetValue], starting with [velocity].
 */
suspend fun <T> BoundedAnchoredDraggableState<T>.animateTo(targetValue: T, velocity: Float = lastVelocity) {
    state.animateToWithDecay(targetValue, velocity)
}

/**
 * Moves to [targetValue] at once.
 */
suspend fun <T> BoundedAnchoredDraggableState<T>.snapTo(targetValue: T) {
    state.foundationSnapTo(targetValue)
}

class BoundedDraggableAnchorsConfig<T> {
    internal val anchors = mutableListOf<Pair<T, Float>>()

    fun at(value: T, position: Float) {
        anchors.add(value to position)
    }
}

/**
 * The anchors of a [BoundedAnchoredDraggableState]: positions in px by value.
 */
class BoundedDraggableAnchors<T> internal constructor(internal val anchors: DraggableAnchors<T>) {
    fun positionOf(value: T): Float = anchors.positionOf(value)
    fun minAnchor(): Float = anchors.minAnchor()
    fun maxAnchor(): Float = anchors.maxAnchor()
}

/**
 * Builds the anchors of a [BoundedAnchoredDraggableState] with `at(value, position)`.
 */
fun <T : Any> BoundedDraggableAnchors(builder: BoundedDraggableAnchorsConfig<T>.() -> Unit): BoundedDraggableAnchors<T> {
    val config = BoundedDraggableAnchorsConfig<T>().apply(builder)
    return BoundedDraggableAnchors(DraggableAnchors {
        config.anchors.forEach { (value, position) -> value at position }
    })
}

/**
 * Sets the anchors of [state] from the layout's size and constraints on every measure; the
 * content itself is not moved.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> Modifier.boundedDraggableAnchors(
    state: BoundedAnchoredDraggableState<T>,
    orientation: Orientation,
    anchorsProvider: (size: IntSize, constraints: Constraints) -> Pair<BoundedDraggableAnchors<T>, T>,
): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    val (anchors, target) = anchorsProvider(IntSize(placeable.width, placeable.height), constraints)
    state.updateAnchors(anchors, target)
    layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

/**
 * Lets the user drag [state] within its bounds and settles it when the drag ends.
 */
fun <T> Modifier.boundedAnchoredDraggable(
    state: BoundedAnchoredDraggableState<T>,
    orientation: Orientation,
    enabled: Boolean = true,
): Modifier = this.draggable(
    state = state.draggableState,
    orientation = orientation,
    enabled = enabled,
    startDragImmediately = state.isAnimationRunning,
    onDragStopped = { velocity -> state.settle(velocity) },
)
