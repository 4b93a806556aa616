/*
 * Full-width secondary button whose tap asks the model to open the dashboard's workspaces page.
 */
package io.torvarex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.R

// Opens the workspaces page of the dashboard.
@Composable
internal fun OpenDashboardButton(model: AppModel) {
    CfxButton(
        "Open the dashboard",
        Kind.SECONDARY,
        leadingIcon = R.drawable.ic_arrow_square_out,
        iconSize = 16.dp,
        full = true,
    ) {
        // The path is joined to origin by plain concatenation, with no slash added or removed.
        model.openUrl(model.origin + "/home/workspaces")
    }
}
