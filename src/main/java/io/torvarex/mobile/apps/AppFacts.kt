package io.torvarex.mobile.apps

/**
 * Per-app facts used for a framework/stack/protection note beside the score:
 *  - [flutter]   → Flutter app with its own TLS stack
 *  - [cronet]    → uses Cronet
 *  - [packed]    → packed app
 *  - [shieldLibs]→ named protection native libs
 *  - [nativeLibs]→ native libs of the app
 */
data class AppFacts(
    val pkg: String,
    val label: String,
    val sizeMb: Int,
    val framework: String,
    val flutter: Boolean,
    val cronet: Boolean,
    val packed: Boolean,
    val shieldLibs: List<String>,
    val nativeLibs: List<String>,
) {
    /** True when the app is packed or carries three or more protection libs. */
    val shielded: Boolean get() = packed || shieldLibs.size >= 3

    /**
     * Java/OkHttp is always listed last, so the string is never empty; with flutter and cronet
     * both set it reads "Flutter (own TLS), Cronet, Java/OkHttp".
     */
    val stacks: String get() = buildList { if (flutter) add("Flutter (own TLS)"); if (cronet) add("Cronet"); add("Java/OkHttp") }.joinToString(", ")
}
