/*
 * Renders the device code for the user to compare with the page before approving, between an
 * eyebrow label and a reminder hint. The code is built as one annotated string, so the separator
 * can take its own colour while the rest uses the box's monospace style.
 */
package io.torvarex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import io.torvarex.mobile.AppModel
import io.torvarex.mobile.codeEnds

// Boxed device code. When codeEnds splits the code, only its two ends are shown with a dimmed
// ellipsis between them; otherwise the whole code is shown.
@Composable
internal fun ColumnScope.DeviceScreenCodeBox(m: AppModel, c: CfxColors) {
    Eyebrow("The page shows this code")
    // When codeEnds returns null, the whole deviceCode becomes head and tail is null, so the
    // branch below adds nothing.
    val (head, tail) = codeEnds(m.deviceCode) ?: (m.deviceCode to null)
    val annotated = buildAnnotatedString {
        append(head)
        if (tail != null) {
            withStyle(SpanStyle(color = c.text4)) { append(" … ") }
            append(tail)
        }
    }
    // Padding comes after background and border in the chain, so the fill and the 1dp outline span
    // the full width and the text sits 14dp by 12dp inside them.
    Text(
        annotated,
        style = TextStyle(
            color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            fontFamily = CfxFonts.mono, letterSpacing = 0.02.em, lineHeight = 23.sp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceInput)
            .border(1.dp, c.line)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    )
    Text("Approve only if the page shows the same code.", style = T.hint())
}
