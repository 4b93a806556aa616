package io.torvarex.mobile.ui

import androidx.compose.ui.graphics.Color

/**
 * One Torvarex palette (see DarkCfx and LightCfx in Theme.kt). "Hi" colours are the
 * stronger-contrast form of a colour for text; "Wash" ones are its faint fill.
 */
data class CfxColors(
    val dark: Boolean,
    // The brand accent, its stronger and weaker forms, the text on it and its pressed fill.
    val ember: Color,
    val emberHi: Color,
    val emberLo: Color,
    val emberFg: Color,
    val emberPress: Color,
    // Accent tints, faintest first.
    val emberWash: Color,
    val emberSoft: Color,
    val emberLine: Color,
    val emberRing: Color,
    // Text, strongest first.
    val text: Color,
    val text1: Color,
    val text2: Color,
    val text3: Color,
    val text4: Color,
    // Hairlines.
    val line: Color,
    val lineStrong: Color,
    // Backgrounds: the page, the plain surface, the opaque sheet/card, the raised one, a faint
    // second surface, inputs, and the scrim under sheets and dialogs.
    val ground: Color,
    val surface: Color,
    val surfaceSolid: Color,
    val surfaceRaised: Color,
    val surface2: Color,
    val surfaceInput: Color,
    val scrim: Color,
    // Pressed and hover fills, and the muted fill for glyphs and tracks that are off.
    val pressed: Color,
    val hover: Color,
    val muted: Color,
    // Status colours.
    val danger: Color,
    val dangerHi: Color,
    val dangerWash: Color,
    val ok: Color,
    val okHi: Color,
    val okWash: Color,
    val warn: Color,
    val warnHi: Color,
    val warnWash: Color,
    val info: Color,
    val infoHi: Color,
    val infoWash: Color,
)
