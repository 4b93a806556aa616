package io.torvarex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import io.torvarex.mobile.AppModel
import io.torvarex.mobile.R

// Eye button that shows or hides the typed password.
@Composable
internal fun PasswordVisibilityToggle(m: AppModel, c: CfxColors) {
    // Icon and label name the action a tap performs: while the password is shown, the button
    // offers hiding it.
    IconBtn(
        if (m.siShow) R.drawable.ic_eye_slash else R.drawable.ic_eye,
        if (m.siShow) "Hide password" else "Show password", c.text2, 20.dp,
    ) { m.siShow = !m.siShow }
}
