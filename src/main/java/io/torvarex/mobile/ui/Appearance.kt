package io.torvarex.mobile.ui

/** Which palette the app shows; stored as "phone", "dark" or "light". */
enum class Appearance {
    PHONE, DARK, LIGHT;

    companion object {
        // Anything else follows the phone.
        fun of(value: String): Appearance = entries.firstOrNull { it.name.lowercase() == value } ?: PHONE
    }
}
