/*
 * Lays out the bottom of the workspaces screen: a centred hint with m.sessionName, a primary pair
 * button, and a text button that calls m.scan for QR pairing. The ready flag gates the hint and
 * the pair button, and the QR button takes no enabled flag here.
 */
package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import io.torvarex.mobile.AppModel
import io.torvarex.mobile.R

// Dock of the workspaces screen: the session name once ready, the pair button and the QR code fallback.
@Composable
internal fun ColumnScope.WorkspacesDockContent(ready: Boolean, m: AppModel, c: CfxColors) {
    if (ready) {
        Text(
            buildAnnotatedString {
                append("It shows up there as ")
                // Only the session name is bold and in the main text colour. The words around it
                // keep the hint style.
                withStyle(SpanStyle(color = c.text, fontWeight = FontWeight.SemiBold)) { append(m.sessionName) }
                append(".")
            },
            style = T.hint(),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
    // The button is enabled only when ready is true and wsSel holds a selection. While wsBusy is
    // set, the label reads Pairing… and busy is passed through.
    CfxButton(
        if (m.wsBusy) "Pairing…" else "Pair this phone",
        variant = Kind.PRIMARY, full = true, busy = m.wsBusy, enabled = ready && m.wsSel != null,
        onClick = { m.pairSelected() },
    )
    CfxButton(
        "Use a QR code instead", variant = Kind.TEXT, full = true, leadingIcon = R.drawable.ic_qr_code,
        iconSize = 20.dp, onClick = { m.scan() },
    )
}
