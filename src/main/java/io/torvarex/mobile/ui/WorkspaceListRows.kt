/*
 * Draws one WsRow per workspace, in list order, inside the caller's column.
 */
package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.account.Workspace

@Composable
internal fun ColumnScope.WorkspaceListRows(list: List<Workspace>, model: AppModel) {
    // Only index 0 passes true; an empty list draws nothing.
    list.forEachIndexed { index, workspace ->
        WsRow(model, workspace, index == 0)
    }
}
