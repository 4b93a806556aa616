package io.torvarex.mobile

/** The steps before a capture can begin, in order. */
enum class StartStep { DISCLOSE, PREFLIGHT, NOTIFICATIONS, VPN, START }
