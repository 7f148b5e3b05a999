/*
 * Builds the player's Material theme: colours come from a lookup table fetched for the current
 * context, ripple strength depends on TV versus phone and on light mode, and the font comes from a
 * theme attribute unless a typography is passed in. Two display list styles are defined here, a
 * default one for video and a rounded, larger-button one for audio. The style read from
 * LocalDisplayListStyle sets the button font size. Content runs inside MaterialTheme and also
 * receives the ripple configuration and the same colour table through composition locals.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalRippleConfiguration
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RippleConfiguration
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R

/**
 * Video uses every DisplayListStyle default unchanged.
 */
internal val displayListStyleVideo = DisplayListStyle()

/**
 * Audio variant: only the sheet's top corners are rounded, there is no close button, and buttons
 * use 18 sp normal-weight text with 48 dp icons.
 */
internal val displayListStyleAudio = DisplayListStyle(
    sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
    showCloseButton = false,
    paddingH = 16.dp,
    paddingV = 14.dp,
    fontSizeButton = 18.sp,
    iconSizeButton = 48.dp,
    fontWeightButton = FontWeight.Normal,
    fontSizeTitle = 18.sp
)

/**
 * Static local: providing a new value recomposes the whole provided subtree rather than tracking
 * single reads; without a provider, readers get a fresh default DisplayListStyle.
 */
internal val LocalDisplayListStyle = staticCompositionLocalOf { DisplayListStyle() }

/**
 * Dynamic local defaulting to false; when its provided value changes, only the places that read it
 * are recomposed.
 */
internal val LocalLightModeActive = compositionLocalOf { false }

/**
 * The opt-in covers RippleConfiguration and LocalRippleConfiguration. The colors and shapes
 * defaults come from any enclosing MaterialTheme.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun ArdPlayerTheme(
    colors: Colors = MaterialTheme.colors,
    typography: Typography? = null,
    shapes: Shapes = MaterialTheme.shapes,
    lightMode: Boolean = false,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val systemConfig = LocalSystemConfig.current
    // Read on every composition, but used only inside the remembered typography below, so a later
    // change of style does not change the button font size.
    val displayListStyle = LocalDisplayListStyle.current

    // Computed once per composition with no keys, so later changes to colors or context are not
    // picked up. Both sets are built up front so switching lightMode only swaps which one is used.
    val updatedColors: Triple<ArdPlayerColors.ArdPlayerColorLUT, Colors, Colors> = remember {
        val colorLUT = ArdPlayerColors.forContext(context)
        // copy keeps every field not listed, such as error and onBackground, from the colors
        // argument. primaryVariant is taken from the tertiary entry and secondary from the
        // primary-dark entry.
        val darkMaterialColors = colors.copy(
            primary = Color(ArdPlayerColors.DarkColorPrimary.getFrom(colorLUT)),
            primaryVariant = Color(ArdPlayerColors.DarkColorTertiary.getFrom(colorLUT)),
            secondary = Color(ArdPlayerColors.DarkColorPrimaryDark.getFrom(colorLUT)),
            secondaryVariant = Color(ArdPlayerColors.DarkColorSecondary.getFrom(colorLUT)),
            background = Color(ArdPlayerColors.DarkColorBackground.getFrom(colorLUT)),
            surface = Color(ArdPlayerColors.DarkColorSurface.getFrom(colorLUT)),
            onPrimary = Color(ArdPlayerColors.DarkColorOnPrimary.getFrom(colorLUT)),
            onSecondary = Color(ArdPlayerColors.DarkColorOnSecondary.getFrom(colorLUT)),
            onSurface = Color(ArdPlayerColors.DarkColorOnSurface.getFrom(colorLUT))
        )
        // Same field mapping as the dark set, using the light entries of the table.
        val lightMaterialColors = colors.copy(
            primary = Color(ArdPlayerColors.LightColorPrimary.getFrom(colorLUT)),
            primaryVariant = Color(ArdPlayerColors.LightColorTertiary.getFrom(colorLUT)),
            secondary = Color(ArdPlayerColors.LightColorPrimaryDark.getFrom(colorLUT)),
            secondaryVariant = Color(ArdPlayerColors.LightColorSecondary.getFrom(colorLUT)),
            background = Color(ArdPlayerColors.LightColorBackground.getFrom(colorLUT)),
            surface = Color(ArdPlayerColors.LightColorSurface.getFrom(colorLUT)),
            onPrimary = Color(ArdPlayerColors.LightColorOnPrimary.getFrom(colorLUT)),
            onSecondary = Color(ArdPlayerColors.LightColorOnSecondary.getFrom(colorLUT)),
            onSurface = Color(ArdPlayerColors.LightColorOnSurface.getFrom(colorLUT))
        )

        // The order matters: first is the table, second the dark set and third the light set; the
        // selection below and the provider at the end index by position.
        Triple(colorLUT, darkMaterialColors, lightMaterialColors)
    }

    // lightMode == true selects the light colour set
    val updatedMaterialColors = if (lightMode) updatedColors.third else updatedColors.second

    val rippleAlpha = when {
        // TV is checked first, so on TV lightMode has no effect on ripples. A focusedAlpha of 0
        // means focus draws no ripple overlay there.
        systemConfig.isTV -> RippleAlpha(
            pressedAlpha = .16f,
            focusedAlpha = 0f,
            draggedAlpha = .08f,
            hoveredAlpha = .24f
        )

        // Differs from the dark branch only in hoveredAlpha, .12 instead of .10.
        lightMode -> RippleAlpha(
            pressedAlpha = .08f,
            focusedAlpha = .12f,
            draggedAlpha = .04f,
            hoveredAlpha = .12f
        )

        else -> RippleAlpha(
            pressedAlpha = .08f,
            focusedAlpha = .12f,
            draggedAlpha = .04f,
            hoveredAlpha = .10f
        )
    }

    // The ripple is tinted with the selected set's primary colour, so it follows lightMode.
    val rippleConfiguration = RippleConfiguration(
        color = updatedMaterialColors.primary,
        rippleAlpha = rippleAlpha
    )

    // A non-null typography argument skips the font lookup entirely.
    val customTypography: Typography =
        typography
            ?: remember {
                run {
                    val typedArray = context.obtainStyledAttributes(R.styleable.ArdPlayerTheme)
                    val retrievedTypeface = try {
                        try {
                            // If the attribute is not set, getResourceId falls back to the bundled
                            // R.font.ard_player id. A -1 id yields null, and the default family is
                            // used.
                            typedArray.getResourceId(
                                R.styleable.ArdPlayerTheme_ardPlayerFontFamily,
                                R.font.ard_player
                            ).takeIf { id -> id != -1 }?.let { id ->
                                ResourcesCompat.getFont(
                                    context,
                                    id
                                )
                            }
                        } catch (ex: Exception) {
                            // Any exception while loading the font is logged, and the typeface
                            // becomes null, so the theme falls back instead of crashing.
                            Log.e("[Utils]", "could not load configured font", ex)
                            null
                        }
                    } finally {
                        // Recycling in finally releases the attribute array whether the lookup
                        // succeeded or not.
                        typedArray.recycle()
                    }

                    // A null typeface, whether missing or failed, gives FontFamily.Default.
                    val defaultFontFamily = retrievedTypeface?.let(::FontFamily)
                        ?: FontFamily.Default

                    // Only the default family and the button style are set; the other text styles
                    // keep Material defaults in this family. For the audio style, buttons get 18
                    // sp Medium text with 1.25 sp letter spacing.
                    Typography(
                        defaultFontFamily = defaultFontFamily,
                        button = TextStyle.Default.copy(
                            fontSize = displayListStyle.fontSizeButton,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 1.25.sp
                        )
                    )
                }
            }

    MaterialTheme(
        colors = updatedMaterialColors,
        typography = customTypography,
        shapes = shapes
    ) {
        // Content receives the ripple settings and the same lookup table the Material colours were
        // built from.
        CompositionLocalProvider(
            LocalRippleConfiguration provides rippleConfiguration,
            ArdPlayerColors.ArdPlayerColorLUT.localColorLUT provides updatedColors.first,
            content = content
        )
    }
}
