package io.torvarex.mobile

/** Where a capture stands. */
enum class Phase { IDLE, STARTING, CAPTURING }
