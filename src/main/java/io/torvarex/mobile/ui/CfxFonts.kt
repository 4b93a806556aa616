package io.torvarex.mobile.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import io.torvarex.mobile.R

/** The app's type faces, from res/font. */
object CfxFonts {
    // Inter for running text.
    val ui = FontFamily(
        Font(R.font.inter_400, FontWeight.Normal),
        Font(R.font.inter_500, FontWeight.Medium),
        Font(R.font.inter_600, FontWeight.SemiBold),
        Font(R.font.inter_700, FontWeight.Bold),
    )

    // Outfit for titles and headings.
    val head = FontFamily(
        Font(R.font.outfit_500, FontWeight.Medium),
        Font(R.font.outfit_600, FontWeight.SemiBold),
    )

    // JetBrains Mono for codes, hosts and paths.
    val mono = FontFamily(
        Font(R.font.jetbrains_mono_400, FontWeight.Normal),
        Font(R.font.jetbrains_mono_500, FontWeight.Medium),
        Font(R.font.jetbrains_mono_700, FontWeight.Bold),
    )

    // Orbitron, only for the wordmark in the Home bar.
    val brand = FontFamily(Font(R.font.orbitron_600, FontWeight.SemiBold))
}
