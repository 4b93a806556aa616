package io.torvarex.mobile.apps

/** An installed app; [abi] is its native ABI ("arm64-v8a", "x86_64", …) or "no native code". */
data class InstalledApp(val pkg: String, val label: String, val abi: String = "") {
    /** Up to two letters for the app's badge: the first letters of two words, or of one word. */
    val initials: String
        get() {
            val words = label.split(' ', '-', '_', '.').filter { it.isNotEmpty() }
            val letters = if (words.size >= 2) "${words[0][0]}${words[1][0]}" else label.take(2)
            return letters.uppercase()
        }
}
