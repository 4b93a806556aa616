package io.torvarex.mobile

import android.content.Context

/** Persisted scope choice. */
object ScopePrefs {
    private const val PREFS = "scope"
    fun save(ctx: Context, mode: String, apps: Set<String>) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString("mode", mode).putStringSet("apps", apps).apply()
    fun load(ctx: Context): Pair<String, Set<String>> {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or null value falls back to the whole phone with no apps.
        return (p.getString("mode", Scope.ALL) ?: Scope.ALL) to (p.getStringSet("apps", emptySet()) ?: emptySet())
    }
}
