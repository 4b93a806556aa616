package io.torvarex.mobile

/** The button a diagnosis offers when its advice is something the app can do. */
enum class DiagAction(val label: String) {
    /**
     * label is the text shown on the button.
     */
    OPEN_DASHBOARD("Open in dashboard"),
    PAIR_AGAIN("Pair again"),
    SCAN_NEW_CODE("Scan a new code"),
}
