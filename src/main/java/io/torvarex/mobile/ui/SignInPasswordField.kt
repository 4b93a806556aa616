/*
 * Password input bound to the model's siPass. Pressing Go calls m.signIn directly, and the
 * trailing PasswordVisibilityToggle flips siShow, which sets concealed here.
 */
package io.torvarex.mobile.ui

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import io.torvarex.mobile.AppModel

// Password input of the sign-in form; the Go key signs in, the trailing eye reveals the text.
@Composable
internal fun SignInPasswordField(m: AppModel, c: CfxColors) {
    // The invalid check uses isEmpty, while the username check uses isBlank, so a password of only
    // spaces is not marked. The field is disabled while siBusy is set.
    InputBox(
        value = m.siPass,
        onChange = { m.siPass = it },
        concealed = !m.siShow,
        invalid = m.siEmpty && m.siPass.isEmpty(),
        enabled = !m.siBusy,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { m.signIn() }),
        trailing = { PasswordVisibilityToggle(m, c) },
        hint = "Password",
    )
}
