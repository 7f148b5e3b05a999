/*
 * Compose helpers for the player UI: modifiers that hide semantics, report first visibility,
 * highlight D-pad focus and scroll with the D-pad, plus converters from HTML and durations to
 * display text. parseHTML runs HtmlCompat and hands the resulting Spanned to toAnnotatedString,
 * which maps Android spans onto Compose SpanStyles. dpadVerticalScrolling asks getFocusDirection
 * and the focus manager first, and scrolls only when focus cannot move. dpadFocusable derives its
 * highlight from one interaction source plus the focus state of the subtree.
 * formattedTimeOffsetString relies on zeroPadded for its two-digit fields.
 */
package de.briritra.ardplayer.lib.compose

import android.graphics.Typeface
import android.text.ParcelableSpan
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.briritra.ardplayer.lib.dpFloat
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.pow
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Clears the semantics of this element and all its descendants and sets none, so accessibility
 * services skip the whole subtree.
 */
fun Modifier.presentationOnly(): Modifier = clearAndSetSemantics { }

/**
 * Calls [onImpression] once per [key], the first time the element is laid out with a visible part
 * in the window.
 */
fun <K> Modifier.impression(key: K, onImpression: (key: K) -> Unit): Modifier = composed {
    // The flag is remembered per key, so a new key starts again at false and can fire once more;
    // the same key fires only once while this composition lives.
    val seen = remember(key) { mutableStateOf(false) }
    onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // boundsInWindow is clipped to the window, so an element laid out entirely off-screen has
        // zero width or height and is skipped until it scrolls into view.
        if (!seen.value && bounds.width > 0f && bounds.height > 0f) {
            // The flag is set before the callback, so any later layout pass for the same key does
            // nothing.
            seen.value = true
            onImpression(key)
        }
    }
}

/**
 * Central place to collect the [StateFlow] as State in Compose.
 * Collects the flow while the lifecycle of [owner] is at least in [state]
 * via [StateFlow.collectAsStateWithLifecycle]
 */
@Composable
fun <T> StateFlow<T>.stateValue(
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    state: Lifecycle.State = Lifecycle.State.STARTED,
    context: CoroutineContext = EmptyCoroutineContext
): T = this.collectAsStateWithLifecycle(owner, state, context).value

/**
 * Past or zero offsets read "Seit ", negative (future) ones "In ". Below an hour the result is
 * "MM:SS Min.", otherwise "H:MM Std." with the seconds dropped. For example, 90 seconds gives
 * "Seit 01:30 Min.", and minus 1h 5m 30s gives "In 01:05 Std.".
 */
val Duration.formattedTimeOffsetString: String
    get() {
        val duration = absoluteValue
        val hourDuration = duration.inWholeHours
        // Keeps only the minutes within the current hour, e.g. 125 whole minutes minus 2 * 60
        // gives 5.
        val minuteDuration = duration.inWholeMinutes - (duration.inWholeHours * 60)
        // Keeps only the seconds within the current minute, e.g. 330 seconds minus 5 * 60 gives
        // 30.
        val secondDuration = duration.inWholeSeconds - (duration.inWholeMinutes * 60)
        val res = StringBuilder()
        if (this.isNegative()) {
            res.append("In ")
        } else {
            res.append("Seit ")
        }
        if (hourDuration > 0) {
            res.append(hourDuration.zeroPadded())
            res.append(":")
        }
        res.append(minuteDuration.zeroPadded())
        // Seconds are appended only when the hour field was left out, so the output always has
        // exactly two numeric fields.
        if (hourDuration <= 0) {
            res.append(":")
            res.append(secondDuration.zeroPadded())
            res.append(" Min.")
        } else {
            res.append(" Std.")
        }
        return res.toString()
    }

/**
 * Pads the number with leading zeros to at least [charCount] digits.
 */
fun Long.zeroPadded(charCount: Int = 2): String =
    when { charCount == 2 && this < 10 -> "0$this"
        // Each recursive step prepends one zero and lowers charCount. For 5 with charCount 3: 5 <
        // 10^2, so the result is "0" + zeroPadded(2), which is "005". For 42: 42 < 100 gives "0" +
        // "42" = "042". A charCount of 1 or less returns the plain number.
        charCount > 1 && this.toFloat() < 10f.pow(charCount - 1) -> "0${zeroPadded(charCount - 1)}"
        else -> toString() }

/**
 * Span offsets come from the untransformed text. They line up with the appended string only where
 * the transformer keeps every character at its position.
 */
fun Spanned.toAnnotatedString(transformer: (String) -> String = { it }): AnnotatedString =
     buildAnnotatedString {
         append(transformer(this@toAnnotatedString.toString()))
         // All ParcelableSpans are fetched, but only the four styles below become SpanStyles. Any
         // other span type, such as a link or a size span, contributes nothing.
         getSpans(0, this@toAnnotatedString.length, ParcelableSpan::class.java).forEach {
             val start: Int = getSpanStart(it)
             val end: Int = getSpanEnd(it)
             when (it) {
                 is StyleSpan -> {
                     // A StyleSpan with any other style, such as Typeface.NORMAL, adds no style.
                     when (it.style) {
                         Typeface.BOLD ->
                             addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                         Typeface.ITALIC ->
                             addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                         Typeface.BOLD_ITALIC ->
                             addStyle(
                                 SpanStyle(
                                     fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic
                                 ), start, end)}}
                 is UnderlineSpan -> {
                     addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
                 }
                 is ForegroundColorSpan -> {
                     // The Android ARGB colour int goes straight into Compose's Color(Int)
                     // constructor.
                     addStyle(SpanStyle(color = Color(it.foregroundColor)), start, end)
                 }
                 is BackgroundColorSpan -> {
                     addStyle(SpanStyle(background = Color(it.backgroundColor)), start, end)
                 } }}   }

/**
 * Legacy mode puts two newlines between block-level elements, so paragraphs stay visibly separated
 * in the plain text.
 */
fun String.parseHTML(transformer: (String) -> String = { it }): AnnotatedString =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
        .toAnnotatedString(transformer)

/**
 * Highlights a focusable component while it is focused, pressed, hovered or dragged
 *
 * @param interactionSource An optional hoisted [MutableInteractionSource] for observing and
 * emitting [Interaction]s for this element. Note that if `null` is provided, interactions will
 * still happen internally.
 * @param shape [RectangleShape] as default if not set
 * @param outline Set to true if only a border (outline) should be displayed instead of a fill
 */

fun Modifier.dpadFocusable(
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = RectangleShape,
    outline: Boolean = false
) = composed {
    // A caller-supplied source lets the caller observe or emit the same interactions. Without one,
    // a private source is remembered for the lifetime of this element.
    val myInteractionSource = interactionSource ?: remember { MutableInteractionSource() }

    // hasFocus is also true while a descendant holds focus, whereas isFocused only covers this
    // element itself. A container therefore stays highlighted while a child is focused.
    var itemHasFocus by remember { mutableStateOf(false) }

    val isFocused = myInteractionSource.collectIsFocusedAsState()
    val isPressed = myInteractionSource.collectIsPressedAsState()
    val isHovered = myInteractionSource.collectIsHoveredAsState()
    val isDragged = myInteractionSource.collectIsDraggedAsState()

    // The colours are read during composition, so a theme change recomposes the highlight.
    val normalBackgroundColor = MaterialTheme.colors.primary
    val emphBackgroundColor = MaterialTheme.colors.primaryVariant

    this
        .focusable(interactionSource = myInteractionSource)
        .onFocusChanged { itemHasFocus = it.hasFocus }
        .then(
            if (itemHasFocus || isFocused.value || isHovered.value
                || isPressed.value || isDragged.value
            ) {
                // Outline mode draws a 2dp primaryVariant border; the default fills the shape with
                // primary.
                if (outline) {
                    Modifier
                        .border(
                            2.dp, color = emphBackgroundColor, shape = shape
                        )
                } else {
                    Modifier
                        .background(
                            color = normalBackgroundColor, shape = shape
                        )
                }
            } else Modifier
        )
}

/**
 * On key down this first tries to move focus in the key's direction. Only when no focus target
 * exists that way do Up and Down scroll the given state by an animated 50 step instead.
 */
fun Modifier.dpadVerticalScrolling(
    controlledScrollState: ScrollState,
) = composed {
    val coroutineScope = rememberCoroutineScope()
    val currentFocusManager = LocalFocusManager.current
    onKeyEvent { keyEvent ->
        if (keyEvent.type == KeyEventType.KeyDown) {
            val newFocusDirection = getFocusDirection(keyEvent)
            if (newFocusDirection != null) {
                // moveFocus returns false when nothing focusable lies in that direction, for
                // example at the end of the content, and that case falls through to scrolling.
                val moved = currentFocusManager.moveFocus(newFocusDirection)
                if (moved) return@onKeyEvent true
            }

            // The position check stops Down from being consumed at the bottom, so parents can
            // still handle it there.
            if (keyEvent.key == Key.DirectionDown && controlledScrollState.value < controlledScrollState.maxValue) {
                // animateScrollBy suspends, so it runs in a coroutine scoped to this composition
                // and is cancelled when the element leaves.
                coroutineScope.launch {
                    controlledScrollState.animateScrollBy(50.dpFloat)
                }
                return@onKeyEvent true
            }

            if (keyEvent.key == Key.DirectionUp && controlledScrollState.value > 0) {
                coroutineScope.launch {
                    controlledScrollState.animateScrollBy((-50).dpFloat)
                }
                return@onKeyEvent true
            }
        }
        // Key-up events and keys not handled above return false and propagate further.
        false
    }
}

/**
 * Convert a KeyEvent to a corresponding FocusDirection, if supported
 */
@OptIn(ExperimentalComposeUiApi::class)
fun getFocusDirection(keyEvent: KeyEvent): FocusDirection? = when (keyEvent.key) {
    // Shift+Tab moves backwards through the focus order; Tab alone moves forwards.
    Key.Tab -> if (keyEvent.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
    Key.DirectionRight -> FocusDirection.Right
    Key.DirectionLeft -> FocusDirection.Left
    Key.DirectionUp -> FocusDirection.Up
    Key.DirectionDown -> FocusDirection.Down
    // Enter moves focus into a child of the focused item, and Exit below moves it out to the
    // parent.
    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> FocusDirection.Enter
    Key.Back, Key.Escape -> FocusDirection.Exit
    else -> null
}
