package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Compose-compiler lambda cache for ui/PatchScreens.kt.
 */
internal object `ComposableSingletons$PatchScreensKt` {
    /**
     * Five placeholder rows. Only the first, idx 0, is drawn wide.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        repeat(5) { idx -> SkelRow(wide = idx == 0, 40.dp, 0.5f, 0.7f) }
    }

    /**
     * Four bars at 70%, 50%, 80% and 40% of the available width.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit = {
        Eyebrow("Reading the app\u2026")

        listOf(0.7f, 0.5f, 0.8f, 0.4f).forEach { w -> Skel(widthFraction = w, 12.dp) }
    }
}
