package io.torvarex.mobile

import android.content.Intent

// One-shot actions for the UI to carry out.
sealed interface Effect {
    /**
     * Sealed, so an exhaustive `when` must handle every effect. Adding one breaks such matches
     * until it is handled.
     */
    data class OpenUrl(val url: String) : Effect
    data object Scan : Effect

    /** Asks for VPN consent with the given intent. */
    data class AskVpn(val intent: Intent) : Effect
    data object AskNotifications : Effect

    /** Opens the app's notification settings. */
    data object NotificationSettings : Effect

    /** Opens the system security settings. */
    data object SecuritySettings : Effect
    data class SaveCa(val fileName: String) : Effect
    data class ExportApk(val fileName: String) : Effect
}
