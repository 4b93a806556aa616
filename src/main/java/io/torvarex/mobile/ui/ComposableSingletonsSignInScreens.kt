package io.torvarex.mobile.ui

import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Compose-compiler lambda cache for ui/SignInScreens.kt.
 */
internal object `ComposableSingletons$SignInScreensKt` {
    /**
     * Model and release come from the running device. The app version is a fixed literal here.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        Eyebrow("It lists this phone as")

        Facts(
            rows = listOf(
                "Device" to Build.MODEL,
                "System" to "Android ${Build.VERSION.RELEASE}",
                "App" to "Torvarex Mobile 0.2.1",
            ),
        )
    }

    /**
     * Four placeholder rows. Only the first is wide.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit = {
        repeat(4) { idx -> SkelRow(wide = idx == 0) }
    }

    internal val lambda_3: @Composable () -> Unit = {
        Chip(text = "Sample data")
    }
}
