package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Compose-compiler lambda cache for ui/Root.kt.
 */
internal object `ComposableSingletons$RootKt` {
    /**
     * Captures nothing, so one shared instance can serve every use.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        NodeContent()
    }
}
