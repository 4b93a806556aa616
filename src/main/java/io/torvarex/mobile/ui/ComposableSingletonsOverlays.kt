package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Compose-compiler lambda cache for ui/Overlays.kt.
 */
internal object `ComposableSingletons$OverlaysKt` {
    /**
     * Each key identifies this lambda's group in the composition, so keys must stay distinct and
     * unchanged. tracked = false means the lambda captures nothing that can change, so no
     * recomposition scope is recorded for it.
     */
    internal val lambda_1 = composableLambdaInstance(
        key = 906543550,
        tracked = false,
        block = ::OverlaysLambda1,
    ) as (Composer, Int) -> Unit

    internal val lambda_2 = composableLambdaInstance(
        key = 2074739805,
        tracked = false,
        block = ::OverlaysLambda2,
    ) as (Composer, Int) -> Unit

    /**
     * Lambdas with a ColumnScope receiver take the scope as their first argument, before Composer
     * and the changed-bits Int.
     */
    internal val lambda_3 = composableLambdaInstance(
        key = 1271049747,
        tracked = false,
        block = ::OverlaysLambda3,
    ) as (ColumnScope, Composer, Int) -> Unit

    internal val lambda_4 = composableLambdaInstance(
        key = -1052031236,
        tracked = false,
        block = ::OverlaysLambda4,
    ) as (Composer, Int) -> Unit

    internal val lambda_5 = composableLambdaInstance(
        key = 1284361274,
        tracked = false,
        block = ::OverlaysLambda5,
    ) as (Composer, Int) -> Unit

    internal val lambda_6 = composableLambdaInstance(
        key = 143506850,
        tracked = false,
        block = ::OverlaysLambda6,
    ) as (ColumnScope, Composer, Int) -> Unit

    internal val lambda_7 = composableLambdaInstance(
        key = -1340908595,
        tracked = false,
        block = ::OverlaysLambda7,
    ) as (ColumnScope, Composer, Int) -> Unit

    internal val lambda_8 = composableLambdaInstance(
        key = -172712340,
        tracked = false,
        block = ::OverlaysLambda8,
    ) as (ColumnScope, Composer, Int) -> Unit
}
