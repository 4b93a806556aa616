/*
 * Result of a diagnosis: severity, title, body text and an optional button.
 */
package io.torvarex.mobile

data class Diag(
    val level: Level,
    val title: String,
    val body: String,
    val action: DiagAction? = null,
)
