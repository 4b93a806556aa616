/*
 * Builds two fixed Torvarex palettes, one dark and one light, and makes one of them available to
 * the UI. TorvarexTheme turns an Appearance into a dark flag through isDark, picks the matching
 * palette, and derives a Material 3 color scheme from a few of its colors. It then provides the
 * palette through LocalCfx and the scheme through MaterialTheme, so content can read either. The
 * tint helper converts a fractional alpha to 0–255 by truncation; for example, 0.1f times 255
 * gives about 25.5, which becomes 25.
 */
package io.torvarex.mobile.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** The dark Torvarex palette. */
val DarkCfx = CfxColors(
    true,
    Color(0xFFF98100),
    Color(0xFFFFA24A),
    Color(0xFFA85500),
    Color(0xFFFDFCFA),
    Color(0xFFB35B00),
    tint(249, 129, 0, 0.1f),
    tint(249, 129, 0, 0.18f),
    tint(249, 129, 0, 0.28f),
    tint(249, 129, 0, 0.45f),
    Color(0xFFD2D0CB),
    Color(0xFFBDBAB3),
    Color(0xFFAAA69E),
    Color(0xFF9C988F),
    Color(0xFF7C786F),
    tint(247, 246, 243, 0.055f),
    tint(247, 246, 243, 0.1f),
    Color(27, 26, 24),
    Color(35, 34, 32),
    Color(44, 43, 39),
    Color(52, 50, 41),
    tint(247, 246, 243, 0.025f),
    tint(0, 0, 0, 0.2f),
    tint(0, 0, 0, 0.55f),
    tint(247, 246, 243, 0.09f),
    tint(247, 246, 243, 0.05f),
    tint(247, 246, 243, 0.17f),
    Color(0xFFE08C7E),
    Color(0xFFECAA9E),
    tint(224, 140, 126, 0.12f),
    Color(0xFF7FB891),
    Color(0xFF9BC9A9),
    tint(127, 184, 145, 0.13f),
    Color(0xFFD6A55E),
    Color(0xFFE5BD84),
    tint(214, 165, 94, 0.13f),
    Color(0xFF8AA9CC),
    Color(0xFFA8C1DE),
    tint(138, 169, 204, 0.13f),
)

/** The light Torvarex palette. */
val LightCfx = CfxColors(
    false,
    Color(0xFFA85500),
    Color(0xFF8A4600),
    Color(0xFFA85500),
    Color(0xFFFDFCFA),
    Color(0xFF8A4600),
    tint(168, 85, 0, 0.08f),
    tint(168, 85, 0, 0.14f),
    tint(168, 85, 0, 0.28f),
    tint(168, 85, 0, 0.45f),
    Color(0xFF22201D),
    Color(0xFF3F3D38),
    Color(0xFF57544E),
    Color(0xFF67635A),
    Color(0xFF8A8880),
    tint(34, 32, 29, 0.096f),
    tint(34, 32, 29, 0.175f),
    Color(239, 237, 231),
    Color(247, 246, 243),
    Color(255, 254, 251),
    Color(239, 237, 231),
    tint(34, 32, 29, 0.035f),
    tint(255, 255, 255, 0.85f),
    tint(34, 32, 29, 0.42f),
    tint(34, 32, 29, 0.12f),
    tint(34, 32, 29, 0.07f),
    tint(34, 32, 29, 0.22f),
    Color(0xFFA33A2E),
    Color(0xFF82291F),
    tint(163, 58, 46, 0.09f),
    Color(0xFF2E6B45),
    Color(0xFF1F4E31),
    tint(46, 107, 69, 0.09f),
    Color(0xFF8A5A11),
    Color(0xFF6B450A),
    tint(138, 90, 17, 0.09f),
    Color(0xFF3A5F87),
    Color(0xFF2A4767),
    tint(58, 95, 135, 0.09f),
)

/** An RGB color with its alpha given as a fraction of 1. */
private fun tint(r: Int, g: Int, b: Int, a: Float): Color = Color(r, g, b, (a * 255).toInt())

/** The composition-local carrying the active Torvarex palette; [cfx] reads it from any composable. */
val LocalCfx = staticCompositionLocalOf { DarkCfx }

/** The active Torvarex palette. */
val cfx: CfxColors
    /**
     * Outside any TorvarexTheme there is no provider, so this returns the LocalCfx default,
     * DarkCfx. Because the local is static, providing a different palette recomposes the whole
     * provided subtree rather than only the composables that read it.
     */
    @Composable get() = LocalCfx.current

/** Whether [appearance] resolves to the dark palette; [Appearance.PHONE] follows the system setting. */
@Composable
fun isDark(appearance: Appearance): Boolean = when (appearance) {
    // Reads the current system dark-mode setting, so the result can change when that setting
    // changes.
    Appearance.PHONE -> isSystemInDarkTheme()
    Appearance.DARK -> true
    Appearance.LIGHT -> false
}

/** Wraps the app in the Torvarex theme: [content] runs under a palette-matched M3 [MaterialTheme]. */
@Composable
fun TorvarexTheme(appearance: Appearance = Appearance.PHONE, content: @Composable () -> Unit) {
    // One flag drives both the palette and the scheme, so Material components and palette reads
    // never disagree on dark or light.
    val dark = isDark(appearance)
    val cfx = if (dark) DarkCfx else LightCfx
    // Both branches map the same ten roles. They differ only in which baseline, dark or light,
    // fills every Material role not set here.
    val scheme = if (dark) darkColorScheme(
        primary = cfx.ember,
        onPrimary = cfx.emberFg,
        background = cfx.ground,
        onBackground = cfx.text,
        surface = cfx.surfaceSolid,
        onSurface = cfx.text,
        surfaceVariant = cfx.surfaceRaised,
        onSurfaceVariant = cfx.text2,
        error = cfx.danger,
        outline = cfx.lineStrong,
    ) else lightColorScheme(
        primary = cfx.ember,
        onPrimary = cfx.emberFg,
        background = cfx.ground,
        onBackground = cfx.text,
        surface = cfx.surfaceSolid,
        onSurface = cfx.text,
        surfaceVariant = cfx.surfaceRaised,
        onSurfaceVariant = cfx.text2,
        error = cfx.danger,
        outline = cfx.lineStrong,
    )
    // The palette is provided outside MaterialTheme, so anything inside content sees both the
    // palette and the matching scheme.
    CompositionLocalProvider(LocalCfx provides cfx) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
