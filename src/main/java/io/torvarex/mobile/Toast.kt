package io.torvarex.mobile

/** A transient message with an icon. */
data class Toast(val text: String, val icon: Int)
