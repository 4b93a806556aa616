package io.torvarex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions

import io.torvarex.mobile.AppModel

// Username or email input of the sign-in form; marked invalid when left blank on submit.
@Composable
internal fun SignInEmailField(m: AppModel) {
    InputBox(
        value = m.siUser,
        onChange = { m.siUser = it },
        invalid = m.siEmpty && m.siUser.isBlank(),
        enabled = !m.siBusy,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        ),
        hint = "Username or email",
    )
}
