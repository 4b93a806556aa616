package io.torvarex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Text styles, kept in one place.
internal object T {

    // Title: large, tight, semibold.
    @Composable
    fun title(): TextStyle = TextStyle(
        color = cfx.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = CfxFonts.head, letterSpacing = (-0.012).em, lineHeight = 28.sp,
    )

    // Intro paragraph beneath a title.
    @Composable
    fun lede(): TextStyle = TextStyle(
        color = cfx.text2, fontSize = 15.sp, fontFamily = CfxFonts.ui, lineHeight = 22.sp,
    )

    // Body copy.
    @Composable
    fun body(): TextStyle = TextStyle(
        color = cfx.text2, fontSize = 14.5.sp, fontFamily = CfxFonts.ui, lineHeight = 21.sp,
    )

    // Secondary hint / helper text.
    @Composable
    fun hint(): TextStyle = TextStyle(
        color = cfx.text3, fontSize = 13.5.sp, fontFamily = CfxFonts.ui, lineHeight = 19.sp,
    )

    // Small bold eyebrow label.
    @Composable
    fun eyebrow(): TextStyle = TextStyle(
        color = cfx.text3, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = CfxFonts.ui, letterSpacing = 0.06.em, lineHeight = 16.sp,
    )

    // Row primary text.
    @Composable
    fun rowTitle(): TextStyle = TextStyle(
        color = cfx.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
        fontFamily = CfxFonts.ui, lineHeight = 21.sp,
    )

    // Row subtext.
    @Composable
    fun rowSub(): TextStyle = TextStyle(
        color = cfx.text3, fontSize = 13.5.sp, fontFamily = CfxFonts.ui, lineHeight = 19.sp,
    )

    // Mono value; size defaults to 13sp.
    @Composable
    fun mono(size: TextUnit = 13.sp): TextStyle = TextStyle(
        color = cfx.text1, fontSize = size, fontFamily = CfxFonts.mono, lineHeight = 20.sp,
    )

    // Section heading.
    @Composable
    fun head(): TextStyle = TextStyle(
        color = cfx.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = CfxFonts.head, lineHeight = 24.sp,
    )
}
