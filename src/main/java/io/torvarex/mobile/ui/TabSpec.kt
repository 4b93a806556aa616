/*
 * One tab's key, icon, label and locked/live flags, both defaulting to false.
 */
package io.torvarex.mobile.ui

internal data class TabSpec(
    val key: String,
    val icon: Int,
    val label: String,
    val locked: Boolean = false,
    val live: Boolean = false,
)
