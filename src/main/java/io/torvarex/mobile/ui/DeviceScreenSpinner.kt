package io.torvarex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Small spinner shown on the device sign-in screen.
@Composable
internal fun DeviceScreenSpinner(c: CfxColors) {
    // Fixed 16 dp size, coloured with the secondary text colour of the theme.
    Spinner(size = 16.dp, color = c.text2)
}
