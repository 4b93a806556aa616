package io.torvarex.mobile.ui

/** The semantic status tones. */
enum class Tone { NONE, OK, WARN, DANGER, INFO, ACCENT }
