package de.briritra.ardplayer.lib.compose.modifiers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A rectangle with its top [clip] pixels cut off. [clip] is state, so a layer clipped to this
 * shape follows it.
 */
class ClippedRectangleShape : Shape {
    var clip by mutableFloatStateOf(0f)

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Rectangle(Rect(0f, clip.coerceIn(0f, size.height), size.width, size.height))
}

/**
 * Calls [block] with [value] when the content is placed, and again whenever state that [block]
 * reads changes.
 */
fun <T> Modifier.onUpdateOf(value: T, block: (T) -> Unit): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    layout(placeable.width, placeable.height) {
        block(value)
        placeable.place(0, 0)
    }
}

/**
 * Keeps [shape]'s clip at the value of [clip], following the state it reads.
 */
fun Modifier.updatingClipShape(shape: ClippedRectangleShape, clip: () -> Float): Modifier =
    onUpdateOf(shape) { it.clip = clip() }
