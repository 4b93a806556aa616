package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.account.Workspace

// One row per personal workspace; the first row is flagged as first.
@Composable
internal fun ColumnScope.PersonalWorkspaceRows(personal: List<Workspace>, model: AppModel) {
    // Only index 0 gets the first-row flag, so it follows list order; an empty list draws no
    // rows at all.
    personal.forEachIndexed { index, workspace ->
        WsRow(model, workspace, index == 0)
    }
}
