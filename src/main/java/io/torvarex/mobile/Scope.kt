package io.torvarex.mobile

/** Which apps a capture watches. "all" is the whole phone; "only" is a named set; "except" watches everything bar that set. */
data class Scope(val mode: String, val apps: List<String>) {
    companion object {
        const val ALL = "all"
        const val ONLY = "only"
        const val EXCEPT = "except"
    }

    // Singling out nobody reads identical to the whole phone, so it IS the whole phone.
    val effectiveMode: String get() = if (apps.isEmpty()) ALL else mode

    fun title(): String {
        // n is never zero in the ONLY and EXCEPT branches, because an empty list makes
        // effectiveMode ALL.
        val n = apps.size; val one = if (n == 1) "app" else "apps"
        return when (effectiveMode) {
            ONLY -> "Only $n $one"
            EXCEPT -> "All except $n $one"
            else -> "Whole phone"
        }
    }

    /** `labelOf` resolves a package to a display name. */
    fun sub(labelOf: (String) -> String): String {
        // Labels keep the order of apps; they are not sorted.
        val list = apps.joinToString(", ", transform = labelOf)
        return when (effectiveMode) {
            ONLY -> list
            EXCEPT -> "Left alone: $list"
            else -> "Every app except Torvarex Mobile itself"
        }
    }

    /** Full sentence describing what is in scope, naming every app. */
    fun disclosure(labelOf: (String) -> String): String {
        val names = apps.map(labelOf)
        val list = when (names.size) {
            // Three names give "A, B and C" and two give "A and B", with no comma before "and".
            0 -> ""; 1 -> names[0]; else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
        }
        // "is" applies only to exactly one name. An empty list never reaches a branch that uses
        // the verb.
        val verb = if (names.size == 1) "is" else "are"
        return when (effectiveMode) {
            ONLY -> "Only $list $verb in scope. Every other app works as normal, untouched."
            EXCEPT -> "Every app is in scope except $list, which $verb left alone."
            else -> "Scope is the whole phone; change it first if you would rather it did not see every app."
        }
    }

    /** Mid-clause form, lowercased so it can follow a verb. */
    fun inline(): String = if (effectiveMode == ALL) "the whole phone" else title().lowercase()
}
