package io.torvarex.mobile.apps

/** An installed app. */
data class InstalledApp(val pkg: String, val label: String)
