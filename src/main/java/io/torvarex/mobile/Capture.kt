package io.torvarex.mobile

import java.util.Locale

/** What the start button would actually do from the current state of the gates. */
fun nextStartStep(
    disclosed: Boolean,
    preflightWarnings: Boolean,
    preflightAcknowledged: Boolean,
    notificationsToAsk: Boolean,
    vpnConsentNeeded: Boolean,
): StartStep = when {
    // Gates are checked in this order and the first unmet one wins, so disclosure always comes
    // before any warning, permission or VPN prompt.
    !disclosed -> StartStep.DISCLOSE
    preflightWarnings && !preflightAcknowledged -> StartStep.PREFLIGHT
    notificationsToAsk -> StartStep.NOTIFICATIONS
    vpnConsentNeeded -> StartStep.VPN
    else -> StartStep.START
}

/** The "X captured, Y sent" status line for the current capture phase. */
fun capLine(phase: Phase, scope: Scope, s: Stats?, destination: String): String = when (phase) {
    Phase.IDLE -> "Not capturing. Scope: ${scope.inline()}."
    Phase.STARTING -> "Android is bringing the tunnel up."
    Phase.CAPTURING -> {
        val events = s?.events ?: 0
        val sent = s?.ingestSent ?: 0
        // When notSent is true, captured and sent counts are shown separately. A missing Stats
        // counts as zero for both.
        if (s?.notSent == true) "${requests(events)} captured, ${fmt(sent)} sent. Scope: ${scope.inline()}."
        else "${requests(sent)} sent to $destination. Scope: ${scope.inline()}."
    }
}

private fun requests(n: Long) = "${fmt(n)} ${if (n == 1L) "request" else "requests"}"
/**
 * Locale.US fixes the grouping separator as a comma whatever the phone's locale, so 1234567
 * becomes "1,234,567".
 */
fun fmt(n: Long): String = String.format(Locale.US, "%,d", n)

/** `seconds` is whole seconds already elapsed. */
fun ago(seconds: Long): String = when {
    seconds < 2 -> "just now"
    seconds < 60 -> "${seconds}s ago"
    // Integer division truncates: 119 seconds shows "1m ago" and 7199 shows "1h ago".
    seconds < 3600 -> "${seconds / 60}m ago"
    else -> "${seconds / 3600}h ago"
}

/** The session code split into front and back. Null when short enough to show whole. */
fun codeEnds(code: String): Pair<String, String>? {
    // Codes of 24 characters or fewer are shown whole.
    if (code.length <= 24) return null
    val prefix = code.substringBefore('_', missingDelimiterValue = "").length
    // A prefix of 1 to 7 characters before '_' keeps that prefix, the underscore and 8 more
    // characters; "ab_…" gives 11. With no prefix, or a longer one, the front is the first 12
    // characters. The back is always the last 8.
    val split = if (prefix in 1..7) prefix + 9 else 12
    return code.take(split) to code.takeLast(8)
}

/**
 * The CA fingerprint in upper case, as lines of four groups of four characters:
 * "A1B2 C3D4 E5F6 …".
 */
fun fingerprintLines(hex: String): List<String> {
    // Each row holds 16 characters. A length that isn't a multiple of 4 leaves a shorter last
    // group.
    return hex.uppercase().chunked(4).chunked(4).map { it.joinToString(" ") }
}

fun displayHost(origin: String): String {
    // An unparsable origin, or one with no host, is returned unchanged. The port is -1 when absent
    // and is then left off.
    val u = runCatching { java.net.URI(origin) }.getOrNull() ?: return origin
    val host = u.host ?: return origin
    return if (u.port > 0) "$host:${u.port}" else host
}
