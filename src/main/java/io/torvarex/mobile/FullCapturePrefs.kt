/*
 * Stores one boolean in the private "capture" preferences file, and reads return false while it is
 * unset.
 */
package io.torvarex.mobile

import android.content.Context

// Whether full capture is allowed; off by default.
object FullCapturePrefs {

    private const val PREFS = "capture"

    fun allowed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("allow_full", false)

    fun set(ctx: Context, allow: Boolean) {
        // Because apply() writes in the background, no success or failure is reported.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("allow_full", allow).apply()
    }
}
