package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.account.Workspace

/**
 * Draws one row per workspace in list order. Only the first gets the first-row flag, and an empty
 * list draws nothing.
 */
internal class WorkspaceListRows(
    private val list: List<Workspace>,
    private val model: AppModel,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        list.forEachIndexed { index, workspace ->
            WsRow(model, workspace, index == 0)
        }
    }
}
