/*
 * Resolves the player's theme colors. Each enum entry pairs an attribute index in the
 * ArdPlayerTheme styleable with a fallback color resource: the context's theme value is used when
 * set, and the resource otherwise. ArdPlayerColorLUT reads every entry once into a map. The
 * `current` property uses a LUT supplied through localColorLUT, and otherwise reads the theme from
 * LocalContext on each access. The companion getters choose the Light or Dark entry from
 * LocalLightModeActive, so callers never name an entry directly.
 */
package de.briritra.ardplayer.lib.compose

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StyleableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import de.briritra.ardplayer.lib.R

/**
 * resId is an index into the array that obtainStyledAttributes(R.styleable.ArdPlayerTheme)
 * returns, not a resource id itself. defaultRes is a color resource that is read only when the
 * theme leaves that attribute unset.
 */
enum class ArdPlayerColors(@StyleableRes private val resId :Int, @ColorRes private val defaultRes: Int) {
    // dark
    DarkColorPrimary(R.styleable.ArdPlayerTheme_ardPlayerColorPrimary, R.color.ardPlayerColorPrimaryDefault),
    DarkColorPrimaryDark(R.styleable.ArdPlayerTheme_ardPlayerColorPrimaryDark, R.color.ardPlayerColorPrimaryDarkDefault),
    DarkColorPrimaryLive(R.styleable.ArdPlayerTheme_ardPlayerColorPrimaryLive, R.color.ardPlayerColorPrimaryLiveDefault),

    DarkColorSecondary(R.styleable.ArdPlayerTheme_ardPlayerColorSecondary, R.color.ardPlayerColorSecondaryDefault),

    DarkColorTertiary(R.styleable.ArdPlayerTheme_ardPlayerColorTertiary, R.color.ardPlayerColorTertiaryDefault),
    DarkColorTertiaryDark(R.styleable.ArdPlayerTheme_ardPlayerColorTertiaryDark, R.color.ardPlayerColorTertiaryDarkDefault),

    DarkColorDark(R.styleable.ArdPlayerTheme_ardPlayerColorDark, R.color.ardPlayerColorDarkDefault),
    DarkColorDarkest(R.styleable.ArdPlayerTheme_ardPlayerColorDarkest, R.color.ardPlayerColorDarkestDefault),

    DarkColorLight(R.styleable.ArdPlayerTheme_ardPlayerColorLight, R.color.ardPlayerColorLightDefault),
    DarkColorLightest(R.styleable.ArdPlayerTheme_ardPlayerColorLightest, R.color.ardPlayerColorLightestDefault),

    DarkColorBackground(R.styleable.ArdPlayerTheme_ardPlayerColorBackground, R.color.ardPlayerColorBackgroundDefault),
    DarkColorSurface(R.styleable.ArdPlayerTheme_ardPlayerColorSurface, R.color.ardPlayerColorSurfaceDefault),
    DarkColorOnSurface(R.styleable.ArdPlayerTheme_ardPlayerColorOnSurface, R.color.ardPlayerColorOnSurfaceDefault),
    DarkColorOnPrimary(R.styleable.ArdPlayerTheme_ardPlayerColorOnPrimary, R.color.ardPlayerColorOnPrimaryDefault),
    DarkColorOnSecondary(R.styleable.ArdPlayerTheme_ardPlayerColorOnSecondary, R.color.ardPlayerColorOnSecondaryDefault),

    // light
    LightColorPrimary(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorPrimary, R.color.ardPlayerLightModeColorPrimaryDefault),
    /**
     * Light entries read their own LightMode attributes and defaults, so a theme can set the light
     * palette independently of the dark one.
     */
    LightColorPrimaryDark(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorPrimaryDark, R.color.ardPlayerLightModeColorPrimaryDarkDefault),
    LightColorPrimaryLive(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorPrimaryLive, R.color.ardPlayerLightModeColorPrimaryLiveDefault),

    LightColorSecondary(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorSecondary, R.color.ardPlayerLightModeColorSecondaryDefault),

    LightColorTertiary(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorTertiary, R.color.ardPlayerLightModeColorTertiaryDefault),
    LightColorTertiaryDark(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorTertiaryDark, R.color.ardPlayerLightModeColorTertiaryDarkDefault),

    LightColorDark(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorDark, R.color.ardPlayerLightModeColorDarkDefault),
    LightColorDarkest(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorDarkest, R.color.ardPlayerLightModeColorDarkestDefault),

    LightColorLight(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorLight, R.color.ardPlayerLightModeColorLightDefault),
    LightColorLightest(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorLightest, R.color.ardPlayerLightModeColorLightestDefault),

    LightColorBackground(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorBackground, R.color.ardPlayerLightModeColorBackgroundDefault),
    LightColorSurface(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorSurface, R.color.ardPlayerLightModeColorSurfaceDefault),
    LightColorOnSurface(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorOnSurface, R.color.ardPlayerLightModeColorOnSurfaceDefault),
    LightColorOnPrimary(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorOnPrimary, R.color.ardPlayerLightModeColorOnPrimaryDefault),
    LightColorOnSecondary(R.styleable.ArdPlayerTheme_ardPlayerLightModeColorOnSecondary, R.color.ardPlayerLightModeColorOnSecondaryDefault);


    /**
     * Holds one resolved value for every entry, taken from the theme of the given context at
     * construction. Later theme changes are not seen, so a new LUT is needed for a different
     * context or theme.
     */
    class ArdPlayerColorLUT(ctx: Context) {
        private val colors = ArdPlayerColors.entries.let { allColors ->
            ctx.obtainStyledAttributes(R.styleable.ArdPlayerTheme)
            .let {
                // The two-argument getColor here is the companion's resource lookup, not the
                // one-argument member below. Because it is an argument, the default is resolved
                // for every entry even when the theme sets the attribute. For example, if the
                // theme sets ardPlayerColorPrimary, DarkColorPrimary maps to that value. Otherwise
                // it maps to ardPlayerColorPrimaryDefault.
                allColors.associateWith { color ->
                        it.getColor(color.resId, getColor(ctx, color.defaultRes))
                }.also { _ -> it.recycle() }
            }
        }

        @ColorInt
        fun getColor(ref: ArdPlayerColors): Int = colors[ref]!!

        companion object {
            @ColorInt
            fun getColor(ctx: Context, @ColorRes clrRes: Int): Int = ctx.resources.getColor(clrRes, null)

            // The default factory is a plain lambda, not a composable, so it cannot read
            // LocalContext itself; without a provided value it gives null, and readers resolve
            // their color from LocalContext then.
            val localColorLUT: ProvidableCompositionLocal<ArdPlayerColorLUT?> = staticCompositionLocalOf { null }
        }
    }

    /**
     * Converts the resolved ARGB int to a Compose Color. When a LUT is provided, this is a map
     * lookup. Without one, each access obtains and recycles a TypedArray from LocalContext.
     * Because localColorLUT is static, providing a different LUT recomposes the whole subtree
     * beneath it.
     */
    val current : Color
    @ReadOnlyComposable
    @Composable get() =
        Color(ArdPlayerColorLUT.localColorLUT.current?.let { getFrom(it) } ?: getFrom(LocalContext.current))


    /**
     * Uses the values cached at the LUT's construction, which may differ from the current context
     * if the theme changed since.
     */
    @ColorInt
    fun getFrom(lut: ArdPlayerColorLUT): Int = lut.getColor(this)

    @ColorInt
    fun getFrom(ctx: Context): Int = ctx.obtainStyledAttributes(R.styleable.ArdPlayerTheme)
            .let {
                    it.getColor(this.resId, ArdPlayerColorLUT.getColor(ctx, this.defaultRes) ).also { _ ->
                        it.recycle()
                    }
            }

    companion object {

        /**
         * The resulting LUT is the value meant for localColorLUT, which lets composables below it
         * skip per-access theme reads.
         */
        fun forContext(ctx: Context) = ArdPlayerColorLUT(ctx)

        /**
         * When LocalLightModeActive is true, this yields LightColorPrimary's color, read from
         * ardPlayerLightModeColorPrimary. When false, it yields DarkColorPrimary's color, read
         * from ardPlayerColorPrimary.
         */
        val colorPrimary: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorPrimary
                else
                    DarkColorPrimary)
                    .current

        val colorPrimaryDark: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorPrimaryDark
                else
                    DarkColorPrimaryDark)
                    .current

        /**
         * Each getter reads LocalLightModeActive and then the chosen entry's `current`. A
         * composable using it therefore depends on the light-mode flag and on localColorLUT or
         * LocalContext.
         */
        val colorPrimaryLive: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorPrimaryLive
                else
                    DarkColorPrimaryLive)
                    .current

        val colorSecondary: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorSecondary
                else
                    DarkColorSecondary)
                    .current

        val colorTertiary: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorTertiary
                else
                    DarkColorTertiary)
                    .current

        val colorTertiaryDark: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorTertiaryDark
                else
                    DarkColorTertiaryDark)
                    .current

        /**
         * Dark here names a palette slot, not the mode. In light mode this still resolves
         * LightColorDark.
         */
        val colorDark: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorDark
                else
                    DarkColorDark)
                    .current

        val colorDarkest: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorDarkest
                else
                    DarkColorDarkest)
                    .current

        val colorLight: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorLight
                else
                    DarkColorLight)
                    .current

        val colorLightest: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorLightest
                else
                    DarkColorLightest)
                    .current

        /**
         * Background and surface have separate attributes in each mode, so a theme can set them to
         * different values.
         */
        val colorBackground: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorBackground
                else
                    DarkColorBackground)
                    .current

        val colorSurface: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorSurface
                else
                    DarkColorSurface)
                    .current

        val colorOnSurface: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorOnSurface
                else
                    DarkColorOnSurface)
                    .current

        /**
         * Pairs with colorPrimary. Both read LocalLightModeActive the same way, so they switch
         * between the Light and Dark entries together.
         */
        val colorOnPrimary: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorOnPrimary
                else
                    DarkColorOnPrimary)
                    .current

        /**
         * Same selection as the getters above. Adding a palette slot needs a Dark entry, a Light
         * entry, and a getter like this one. ArdPlayerColorLUT picks up new entries automatically
         * through `entries`.
         */
        val colorOnSecondary: Color
            @ReadOnlyComposable
            @Composable get() =
                (if (LocalLightModeActive.current)
                    LightColorOnSecondary
                else
                    DarkColorOnSecondary)
                    .current


    }

}
